package com.datastax.bdp.graph.impl;

import com.datastax.dse.byos.shade.javax.inject.Provider;
import dagger.internal.Factory;

/**
 * Provides {@link TransactionModule#keyspace} to the transaction component, in the form Dagger generates.
 */
public final class TransactionModule_KeyspaceFactory {

    private TransactionModule_KeyspaceFactory() {
    }

    public static Factory<String> create(final TransactionModule module) {
        return () -> module.keyspace();
    }
}
