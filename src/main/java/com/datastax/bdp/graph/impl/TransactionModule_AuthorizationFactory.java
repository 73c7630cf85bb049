package com.datastax.bdp.graph.impl;

import com.datastax.bdp.gcore.security.Authorization;
import com.datastax.dse.byos.shade.javax.inject.Provider;
import dagger.internal.Factory;

/**
 * Provides {@link TransactionModule#authorization} to the transaction component, in the form Dagger generates.
 */
public final class TransactionModule_AuthorizationFactory {

    private TransactionModule_AuthorizationFactory() {
    }

    public static Factory<Authorization> create(final TransactionModule module) {
        return () -> module.authorization();
    }
}
