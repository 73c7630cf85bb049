package com.datastax.bdp.graph.impl;

import com.datastax.dse.byos.shade.javax.inject.Provider;
import dagger.internal.Factory;
import java.util.Optional;
import org.apache.cassandra.auth.AuthenticatedUser;

/**
 * Provides {@link TransactionModule#user} to the transaction component, in the form Dagger generates.
 */
public final class TransactionModule_UserFactory {

    private TransactionModule_UserFactory() {
    }

    public static Factory<Optional<AuthenticatedUser>> create(final TransactionModule module) {
        return () -> module.user();
    }
}
