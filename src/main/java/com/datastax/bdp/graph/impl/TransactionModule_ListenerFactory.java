/*
 * Builds a Dagger factory whose get() fetches SchemaMigrations from its provider and hands them to
 * the module's listener method, which returns the shared-data listener.
 */
package com.datastax.bdp.graph.impl;

import com.datastax.bdp.gcore.shareddata.SharedData;
import com.datastax.bdp.graph.impl.schema.SchemaMigrations;
import com.datastax.dse.byos.shade.javax.inject.Provider;
import dagger.internal.Factory;

/**
 * Provides {@link TransactionModule#listener} to the transaction component, in the form Dagger generates.
 */
public final class TransactionModule_ListenerFactory {

    private TransactionModule_ListenerFactory() {
    }

    public static Factory<SharedData.Listener> create(final TransactionModule module, final Provider<SchemaMigrations> migrationsProvider) {
        // The migrations are resolved only when get() runs, not when the factory is created, and
        // again on each later call.
        return () -> module.listener(migrationsProvider.get());
    }
}
