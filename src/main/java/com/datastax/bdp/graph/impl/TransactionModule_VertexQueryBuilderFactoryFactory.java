/*
 * Builds a Dagger factory whose get() hands four providers, for schema, adjacency list store,
 * vertex query executor and transaction context, to the module's vertexQueryBuilderFactory method,
 * which returns the builder factory.
 */
package com.datastax.bdp.graph.impl;

import com.datastax.bdp.gcore.context.TransactionContext;
import com.datastax.bdp.graph.impl.data.adjacency.AdjacencyListStore;
import com.datastax.bdp.graph.impl.query.vertex.VertexQueryBuilderFactory;
import com.datastax.bdp.graph.impl.query.vertex.VertexQueryExecutor;
import com.datastax.bdp.graph.impl.schema.internal.SchemaInternal;
import com.datastax.dse.byos.shade.javax.inject.Provider;
import dagger.internal.Factory;

/**
 * Provides {@link TransactionModule#vertexQueryBuilderFactory} to the transaction component, in the form Dagger generates.
 */
public final class TransactionModule_VertexQueryBuilderFactoryFactory {

    private TransactionModule_VertexQueryBuilderFactoryFactory() {
    }

    public static Factory<VertexQueryBuilderFactory> create(final TransactionModule module, final Provider<SchemaInternal> schemaProvider, final Provider<AdjacencyListStore> adjacencyListStoreProvider, final Provider<VertexQueryExecutor> vertexQueryExecutorProvider, final Provider<TransactionContext> contextProvider) {
        // Unlike the factories that call get() first, this one passes the four providers through
        // unread, so the module decides when, or whether, each dependency is resolved.
        return () -> module.vertexQueryBuilderFactory(schemaProvider, adjacencyListStoreProvider, vertexQueryExecutorProvider, contextProvider);
    }
}
