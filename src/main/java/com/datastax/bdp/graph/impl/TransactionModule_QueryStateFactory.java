package com.datastax.bdp.graph.impl;

import com.datastax.dse.byos.shade.javax.inject.Provider;
import dagger.internal.Factory;
import java.util.Optional;
import org.apache.cassandra.service.QueryState;

/**
 * Provides {@link TransactionModule#queryState} to the transaction component, in the form Dagger generates.
 */
public final class TransactionModule_QueryStateFactory {

    private TransactionModule_QueryStateFactory() {
    }

    public static Factory<Optional<QueryState>> create(final TransactionModule module) {
        return () -> module.queryState();
    }
}
