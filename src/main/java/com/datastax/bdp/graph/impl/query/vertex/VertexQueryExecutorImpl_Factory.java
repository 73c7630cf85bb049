/*
 * Supplies VertexQueryExecutorImpl through a Dagger Factory; each get on the returned factory
 * reads both providers and builds a new executor.
 */
package com.datastax.bdp.graph.impl.query.vertex;

import com.datastax.bdp.graph.impl.data.adjacency.AdjacencyListStore;
import com.datastax.dse.byos.shade.javax.inject.Provider;
import dagger.internal.Factory;

/**
 * Builds {@link VertexQueryExecutorImpl}, in the form Dagger generates.
 */
public final class VertexQueryExecutorImpl_Factory {

    private VertexQueryExecutorImpl_Factory() {
    }

    public static Factory<VertexQueryExecutorImpl> create(final Provider<AdjacencyListStore> adjacencyListStoreProvider,
                                                          final Provider<Boolean> useCachesProvider) {
        // A null from useCachesProvider fails with NullPointerException when the constructor
        // unboxes it into its boolean field.
        return () -> new VertexQueryExecutorImpl(adjacencyListStoreProvider.get(), useCachesProvider.get());
    }
}
