package com.datastax.bdp.graph.impl;

import com.datastax.dse.byos.shade.javax.inject.Provider;
import dagger.internal.Factory;
import java.util.concurrent.ExecutorService;

/**
 * Provides {@link TransactionModule#queryExecutor} to the transaction component, in the form Dagger generates.
 */
public final class TransactionModule_QueryExecutorFactory {

    private TransactionModule_QueryExecutorFactory() {
    }

    public static Factory<ExecutorService> create(final TransactionModule module) {
        return () -> module.queryExecutor();
    }
}
