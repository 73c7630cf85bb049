package com.datastax.bdp.graph.impl;

import com.datastax.bdp.gcore.context.Context;
import com.datastax.dse.byos.shade.javax.inject.Provider;
import dagger.internal.Factory;

/**
 * Provides {@link TransactionModule#context} to the transaction component, in the form Dagger generates.
 */
public final class TransactionModule_ContextFactory {

    private TransactionModule_ContextFactory() {
    }

    public static Factory<Context> create(final TransactionModule module) {
        return () -> module.context();
    }
}
