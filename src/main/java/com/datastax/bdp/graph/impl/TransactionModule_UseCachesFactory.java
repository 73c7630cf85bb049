package com.datastax.bdp.graph.impl;

import com.datastax.dse.byos.shade.javax.inject.Provider;
import dagger.internal.Factory;

/**
 * Provides {@link TransactionModule#useCaches} to the transaction component, in the form Dagger generates.
 */
public final class TransactionModule_UseCachesFactory {

    private TransactionModule_UseCachesFactory() {
    }

    public static Factory<Boolean> create(final TransactionModule module) {
        return () -> module.useCaches();
    }
}
