package com.datastax.bdp.graph.impl;

import com.datastax.dse.byos.shade.javax.inject.Provider;
import com.fasterxml.jackson.databind.ObjectMapper;
import dagger.internal.Factory;

/**
 * Provides {@link TransactionModule#objectMapper} to the transaction component, in the form Dagger generates.
 */
public final class TransactionModule_ObjectMapperFactory {

    private TransactionModule_ObjectMapperFactory() {
    }

    public static Factory<ObjectMapper> create(final TransactionModule module) {
        return () -> module.objectMapper();
    }
}
