package com.datastax.bdp.graph.impl;

import com.datastax.dse.byos.shade.javax.inject.Provider;
import dagger.internal.Factory;

/**
 * Provides {@link TransactionModule#graph} to the transaction component, in the form Dagger generates.
 */
public final class TransactionModule_GraphFactory {

    private TransactionModule_GraphFactory() {
    }

    public static Factory<DseGraphImpl> create(final TransactionModule module) {
        return () -> module.graph();
    }
}
