package com.datastax.bdp.graph.impl;

import com.datastax.bdp.graph.impl.data.adjacency.AdjacencyListStoreCache;
import com.datastax.dse.byos.shade.javax.inject.Provider;
import dagger.internal.Factory;

/**
 * Provides {@link TransactionModule#adjacencyCache} to the transaction component, in the form Dagger generates.
 */
public final class TransactionModule_AdjacencyCacheFactory {

    private TransactionModule_AdjacencyCacheFactory() {
    }

    public static Factory<AdjacencyListStoreCache> create(final TransactionModule module) {
        return () -> module.adjacencyCache();
    }
}
