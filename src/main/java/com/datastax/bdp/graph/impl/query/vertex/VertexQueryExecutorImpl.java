package com.datastax.bdp.graph.impl.query.vertex;

import com.datastax.bdp.graph.impl.data.adjacency.AdjacencyListStore;
import com.datastax.bdp.graph.inject.UseCaches;
import com.datastax.dse.byos.shade.javax.inject.Inject;

/**
 * Runs a vertex's relation queries on the adjacency store.
 */
public class VertexQueryExecutorImpl implements VertexQueryExecutor {

    private final AdjacencyListStore adjacencyListStore;
    private final boolean useCaches;

    @Inject
    public VertexQueryExecutorImpl(AdjacencyListStore adjacencyListStore, @UseCaches Boolean useCaches) {
        this.adjacencyListStore = adjacencyListStore;
        this.useCaches = useCaches;
    }
}
