package com.datastax.bdp.graph.impl;

import com.datastax.bdp.gcore.inject.AutoClosableRegistry;
import com.datastax.dse.byos.shade.javax.inject.Provider;
import dagger.internal.Factory;

/**
 * Provides {@link TransactionModule#autoClosableRegistry} to the transaction component, in the form Dagger generates.
 */
public final class TransactionModule_AutoClosableRegistryFactory {

    private TransactionModule_AutoClosableRegistryFactory() {
    }

    public static Factory<AutoClosableRegistry> create(final TransactionModule module) {
        return () -> module.autoClosableRegistry();
    }
}
