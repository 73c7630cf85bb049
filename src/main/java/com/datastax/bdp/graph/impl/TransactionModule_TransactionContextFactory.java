package com.datastax.bdp.graph.impl;

import com.datastax.bdp.gcore.context.TransactionContext;
import com.datastax.dse.byos.shade.javax.inject.Provider;
import dagger.internal.Factory;

/**
 * Provides {@link TransactionModule#transactionContext} to the transaction component, in the form Dagger generates.
 */
public final class TransactionModule_TransactionContextFactory {

    private TransactionModule_TransactionContextFactory() {
    }

    public static Factory<TransactionContext> create(final TransactionModule module) {
        return () -> module.transactionContext();
    }
}
