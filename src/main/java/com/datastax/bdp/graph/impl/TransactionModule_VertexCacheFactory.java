package com.datastax.bdp.graph.impl;

import com.datastax.bdp.graph.impl.datastructures.vertexcache.TransactionVertexCache;
import com.datastax.dse.byos.shade.javax.inject.Provider;
import dagger.internal.Factory;

/**
 * Provides {@link TransactionModule#vertexCache} to the transaction component, in the form Dagger generates.
 */
public final class TransactionModule_VertexCacheFactory {

    private TransactionModule_VertexCacheFactory() {
    }

    public static Factory<TransactionVertexCache> create(final TransactionModule module) {
        return () -> module.vertexCache();
    }
}
