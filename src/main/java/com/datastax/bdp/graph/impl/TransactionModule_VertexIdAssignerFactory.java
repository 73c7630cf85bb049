package com.datastax.bdp.graph.impl;

import com.datastax.bdp.graph.impl.idassigner.VertexIdAssigner;
import com.datastax.dse.byos.shade.javax.inject.Provider;
import dagger.internal.Factory;

/**
 * Provides {@link TransactionModule#vertexIdAssigner} to the transaction component, in the form Dagger generates.
 */
public final class TransactionModule_VertexIdAssignerFactory {

    private TransactionModule_VertexIdAssignerFactory() {
    }

    public static Factory<VertexIdAssigner> create(final TransactionModule module) {
        return () -> module.vertexIdAssigner();
    }
}
