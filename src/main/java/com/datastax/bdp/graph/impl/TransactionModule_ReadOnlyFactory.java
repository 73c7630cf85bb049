package com.datastax.bdp.graph.impl;

import com.datastax.dse.byos.shade.javax.inject.Provider;
import dagger.internal.Factory;

/**
 * Provides {@link TransactionModule#readOnly} to the transaction component, in the form Dagger generates.
 */
public final class TransactionModule_ReadOnlyFactory {

    private TransactionModule_ReadOnlyFactory() {
    }

    public static Factory<Boolean> create(final TransactionModule module) {
        return () -> module.readOnly();
    }
}
