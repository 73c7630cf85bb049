package com.datastax.bdp.graph.impl;

import com.datastax.bdp.gcore.context.GraphContext;
import com.datastax.dse.byos.shade.javax.inject.Provider;
import dagger.internal.Factory;

/**
 * Provides {@link TransactionModule#graphContext} to the transaction component, in the form Dagger generates.
 */
public final class TransactionModule_GraphContextFactory {

    private TransactionModule_GraphContextFactory() {
    }

    public static Factory<GraphContext> create(final TransactionModule module) {
        return () -> module.graphContext();
    }
}
