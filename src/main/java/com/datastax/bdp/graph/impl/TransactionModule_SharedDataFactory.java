package com.datastax.bdp.graph.impl;

import com.datastax.bdp.gcore.shareddata.SharedData;
import com.datastax.dse.byos.shade.javax.inject.Provider;
import dagger.internal.Factory;

/**
 * Provides {@link TransactionModule#sharedData} to the transaction component, in the form Dagger generates.
 */
public final class TransactionModule_SharedDataFactory {

    private TransactionModule_SharedDataFactory() {
    }

    public static Factory<SharedData> create(final TransactionModule module) {
        return () -> module.sharedData();
    }
}
