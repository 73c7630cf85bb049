package com.datastax.bdp.graph.impl;

import com.datastax.dse.byos.shade.javax.inject.Provider;
import dagger.internal.Factory;
import java.util.concurrent.ExecutorService;

/**
 * Provides {@link TransactionModule#executor} to the transaction component, in the form Dagger generates.
 */
public final class TransactionModule_ExecutorFactory {

    private TransactionModule_ExecutorFactory() {
    }

    public static Factory<ExecutorService> create(final TransactionModule module) {
        return () -> module.executor();
    }
}
