/*
 * Builds a Dagger factory whose get() fetches an IndexStoreImpl from its provider and passes it to
 * the module's indexStore method, which returns the store that is bound.
 */
package com.datastax.bdp.graph.impl;

import com.datastax.bdp.graph.impl.data.index.IndexStore;
import com.datastax.bdp.graph.impl.data.index.IndexStoreImpl;
import com.datastax.dse.byos.shade.javax.inject.Provider;
import dagger.internal.Factory;

/**
 * Provides {@link TransactionModule#indexStore} to the transaction component, in the form Dagger generates.
 */
public final class TransactionModule_IndexStoreFactory {

    private TransactionModule_IndexStoreFactory() {
    }

    public static Factory<IndexStore> create(final TransactionModule module, final Provider<IndexStoreImpl> indexStoreProvider) {
        // The provider is read inside the lambda, so nothing is resolved when create runs, and
        // each get() asks it again.
        return () -> module.indexStore(indexStoreProvider.get());
    }
}
