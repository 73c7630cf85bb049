package com.datastax.bdp.graph.impl;

import com.datastax.bdp.graph.impl.schema.internal.SchemaIdFactory;
import com.datastax.dse.byos.shade.javax.inject.Provider;
import dagger.internal.Factory;

/**
 * Provides {@link TransactionModule#idFactory} to the transaction component, in the form Dagger generates.
 */
public final class TransactionModule_IdFactoryFactory {

    private TransactionModule_IdFactoryFactory() {
    }

    public static Factory<SchemaIdFactory> create(final TransactionModule module) {
        return () -> module.idFactory();
    }
}
