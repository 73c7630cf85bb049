package com.datastax.bdp.graph.impl;

import com.datastax.bdp.graph.impl.data.index.IndexStoreCache;
import com.datastax.dse.byos.shade.javax.inject.Provider;
import dagger.internal.Factory;

/**
 * Provides {@link TransactionModule#indexStoreCache} to the transaction component, in the form Dagger generates.
 */
public final class TransactionModule_IndexStoreCacheFactory {

    private TransactionModule_IndexStoreCacheFactory() {
    }

    public static Factory<IndexStoreCache> create(final TransactionModule module) {
        return () -> module.indexStoreCache();
    }
}
