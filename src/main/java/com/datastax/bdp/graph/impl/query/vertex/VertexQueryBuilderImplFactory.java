/*
 * Creates VertexQueryBuilder instances from four providers. Each newQuery call asks every provider
 * again, so a builder receives the schema, transaction context, adjacency store and executor that
 * the providers give at that moment, not when the factory was built. Only the vertex comes from
 * the caller.
 */
package com.datastax.bdp.graph.impl.query.vertex;

import com.datastax.bdp.gcore.context.TransactionContext;
import com.datastax.bdp.graph.api.DsegVertex;
import com.datastax.bdp.graph.impl.data.adjacency.AdjacencyListStore;
import com.datastax.bdp.graph.impl.schema.internal.SchemaInternal;
import com.datastax.dse.byos.shade.javax.inject.Provider;

/**
 * Starts vertex queries over the transaction's schema, adjacency store, executor and context,
 * resolved when a query is built.
 */
public class VertexQueryBuilderImplFactory implements VertexQueryBuilderFactory {

    /**
     * Providers rather than values, so lookups wait until newQuery.
     */
    private final Provider<SchemaInternal> schemaProvider;
    private final Provider<AdjacencyListStore> adjacencyListStoreProvider;
    private final Provider<VertexQueryExecutor> vertexQueryExecutorProvider;
    private final Provider<TransactionContext> contextProvider;

    public VertexQueryBuilderImplFactory(Provider<SchemaInternal> schemaProvider, Provider<AdjacencyListStore> adjacencyListStoreProvider,
                                         Provider<VertexQueryExecutor> vertexQueryExecutorProvider,
                                         Provider<TransactionContext> contextProvider) {
        this.schemaProvider = schemaProvider;
        this.adjacencyListStoreProvider = adjacencyListStoreProvider;
        this.vertexQueryExecutorProvider = vertexQueryExecutorProvider;
        this.contextProvider = contextProvider;
    }

    @Override
    public VertexQueryBuilder newQuery(DsegVertex vertex) {
        // Argument order follows the builder's constructor (schema, context, store, executor,
        // vertex), which differs from the order of the fields here.
        return new VertexQueryBuilder(schemaProvider.get(), contextProvider.get(), adjacencyListStoreProvider.get(),
                                      vertexQueryExecutorProvider.get(), vertex);
    }
}
