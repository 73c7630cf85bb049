package com.datastax.bdp.graph.impl;

import com.datastax.dse.byos.shade.javax.inject.Provider;
import dagger.internal.Factory;

/**
 * Provides {@link TransactionModule#threadingModel} to the transaction component, in the form Dagger generates.
 */
public final class TransactionModule_ThreadingModelFactory {

    private TransactionModule_ThreadingModelFactory() {
    }

    public static Factory<DsegTransaction.ThreadingModel> create(final TransactionModule module) {
        return () -> module.threadingModel();
    }
}
