package com.datastax.bdp.graph.impl;

import com.datastax.bdp.gcore.context.TransactionContext;
import com.datastax.bdp.gcore.inject.AutoClosableRegistry;
import com.datastax.bdp.graph.impl.data.adjacency.AdjacencyListStore;
import com.datastax.bdp.graph.impl.data.index.IndexStoreCache;
import com.datastax.bdp.graph.impl.datastructures.indexcache.TransactionIndexCache;
import com.datastax.bdp.graph.impl.datastructures.relations.AddedRelationsContainer;
import com.datastax.bdp.graph.impl.datastructures.relations.DeletedRelationsContainer;
import com.datastax.bdp.graph.impl.datastructures.vertexcache.TransactionVertexCache;
import com.datastax.bdp.graph.impl.idassigner.VertexIdAssigner;
import com.datastax.bdp.graph.impl.query.graph.GraphQueryBuilderFactory;
import com.datastax.bdp.graph.impl.query.vertex.VertexQueryBuilderFactory;
import com.datastax.bdp.graph.impl.schema.internal.SchemaInternal;

/**
 * A transaction on a graph with the objects its component built for it. Closing it closes what
 * the transaction registered, its context first.
 */
public class DsegTransactionImpl implements DsegTransaction, AutoCloseable {

    final DseGraphImpl graph;
    final TransactionContext context;
    final SchemaInternal schema;
    final AdjacencyListStore adjacencyListStore;
    final IndexStoreCache indexStoreCache;
    final VertexIdAssigner vertexIdAssigner;
    final VertexQueryBuilderFactory vertexQueryBuilderFactory;
    final GraphQueryBuilderFactory graphQueryBuilderFactory;
    final ThreadingModel threadingModel;
    final AddedRelationsContainer addedRelations;
    final DeletedRelationsContainer deletedRelations;
    final TransactionIndexCache indexCache;
    final TransactionVertexCache vertexCache;
    final boolean readOnly;
    final boolean useCaches;
    final AutoClosableRegistry autoClosableRegistry;

    public DsegTransactionImpl(DseGraphImpl graph, TransactionContext context, SchemaInternal schema,
                               AdjacencyListStore adjacencyListStore, IndexStoreCache indexStoreCache,
                               VertexIdAssigner vertexIdAssigner, VertexQueryBuilderFactory vertexQueryBuilderFactory,
                               GraphQueryBuilderFactory graphQueryBuilderFactory, ThreadingModel threadingModel,
                               AddedRelationsContainer addedRelations, DeletedRelationsContainer deletedRelations,
                               TransactionIndexCache indexCache, TransactionVertexCache vertexCache, Boolean readOnly,
                               Boolean useCaches, AutoClosableRegistry autoClosableRegistry) {
        this.graph = graph;
        this.context = context;
        this.schema = schema;
        this.adjacencyListStore = adjacencyListStore;
        this.indexStoreCache = indexStoreCache;
        this.vertexIdAssigner = vertexIdAssigner;
        this.vertexQueryBuilderFactory = vertexQueryBuilderFactory;
        this.graphQueryBuilderFactory = graphQueryBuilderFactory;
        this.threadingModel = threadingModel;
        this.addedRelations = addedRelations;
        this.deletedRelations = deletedRelations;
        this.indexCache = indexCache;
        this.vertexCache = vertexCache;
        this.readOnly = readOnly;
        this.useCaches = useCaches;
        this.autoClosableRegistry = autoClosableRegistry;
    }

    @Override
    public void close() throws Exception {
        vertexCache.close();
        autoClosableRegistry.close();
    }
}
