/*
 * Creates a new GraphQueryBuilder on every newQuery call. It pulls the schema, transaction
 * context, index store and executor from their providers at that moment rather than at
 * construction, so each query gets whatever the providers give when it starts.
 */
package com.datastax.bdp.graph.impl.query.graph;

import com.datastax.bdp.gcore.context.TransactionContext;
import com.datastax.bdp.graph.api.DsegElement;
import com.datastax.bdp.graph.impl.data.index.IndexStore;
import com.datastax.bdp.graph.impl.schema.internal.SchemaInternal;
import com.datastax.dse.byos.shade.javax.inject.Provider;

/**
 * Starts graph queries over the transaction's schema, context, executor and index store,
 * resolved when a query is built.
 */
public class GraphQueryBuilderImplFactory implements GraphQueryBuilderFactory {

    private final Provider<SchemaInternal> schemaProvider;
    private final Provider<TransactionContext> contextProvider;
    private final Provider<GraphQueryExecutor<DsegElement>> executorProvider;
    private final Provider<IndexStore> indexStoreProvider;

    public GraphQueryBuilderImplFactory(Provider<SchemaInternal> schemaProvider, Provider<TransactionContext> contextProvider,
                                        Provider<GraphQueryExecutor<DsegElement>> executorProvider, Provider<IndexStore> indexStoreProvider) {
        this.schemaProvider = schemaProvider;
        this.contextProvider = contextProvider;
        this.executorProvider = executorProvider;
        this.indexStoreProvider = indexStoreProvider;
    }

    @Override
    public GraphQueryBuilder newQuery() {
        // The builder's constructor takes the index store before the executor, which is the
        // reverse of the order this factory's constructor takes them in.
        return new GraphQueryBuilder(schemaProvider.get(), contextProvider.get(), indexStoreProvider.get(), executorProvider.get());
    }
}
