package com.datastax.bdp.graph.impl;

import com.datastax.bdp.gcore.context.Context;
import com.datastax.bdp.gcore.datastore.DataStore;
import com.datastax.dse.byos.shade.javax.inject.Provider;
import dagger.internal.Factory;

/**
 * Provides {@link TransactionModule#datastore} to the transaction component, in the form Dagger generates.
 */
public final class TransactionModule_DatastoreFactory {

    private TransactionModule_DatastoreFactory() {
    }

    public static Factory<DataStore> create(final TransactionModule module, final Provider<Context> contextProvider) {
        return () -> module.datastore(contextProvider.get());
    }
}
