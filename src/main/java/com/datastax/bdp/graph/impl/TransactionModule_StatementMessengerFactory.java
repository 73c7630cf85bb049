package com.datastax.bdp.graph.impl;

import com.datastax.bdp.graph.traversalmsg.StatementMessenger;
import com.datastax.dse.byos.shade.javax.inject.Provider;
import dagger.internal.Factory;

/**
 * Provides {@link TransactionModule#statementMessenger} to the transaction component, in the form Dagger generates.
 */
public final class TransactionModule_StatementMessengerFactory {

    private TransactionModule_StatementMessengerFactory() {
    }

    public static Factory<StatementMessenger> create(final TransactionModule module) {
        return () -> module.statementMessenger();
    }
}
