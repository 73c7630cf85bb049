/*
 * Gives a Dagger Factory that builds a new GraphQueryExecutorImpl on each get, reading all eight
 * providers at that call. The class itself only holds the static create method.
 */
package com.datastax.bdp.graph.impl.query.graph;

import com.datastax.bdp.gcore.context.TransactionContext;
import com.datastax.bdp.graph.api.DsegElement;
import com.datastax.bdp.graph.impl.data.index.IndexQuery;
import com.datastax.bdp.graph.impl.data.index.IndexResultSet;
import com.datastax.bdp.graph.impl.data.index.IndexStore;
import com.datastax.bdp.graph.impl.datastructures.indexcache.TransactionIndexCache;
import com.datastax.bdp.graph.impl.datastructures.relations.AddedRelationsContainer;
import com.datastax.bdp.graph.impl.datastructures.relations.DeletedRelationsContainer;
import com.datastax.bdp.graph.impl.schema.internal.SchemaInternal;
import com.datastax.dse.byos.shade.com.google.common.cache.Cache;
import com.datastax.dse.byos.shade.javax.inject.Provider;
import dagger.internal.Factory;

/**
 * Builds {@link GraphQueryExecutorImpl}, in the form Dagger generates.
 */
public final class GraphQueryExecutorImpl_Factory {

    /**
     * Private, so the class serves only as a holder of create.
     */
    private GraphQueryExecutorImpl_Factory() {
    }

    public static <E extends DsegElement> Factory<GraphQueryExecutorImpl<E>> create(
            final Provider<TransactionContext> contextProvider, final Provider<AddedRelationsContainer> addedRelationsProvider,
            final Provider<DeletedRelationsContainer> deletedRelationsProvider, final Provider<TransactionIndexCache> indexCacheProvider,
            final Provider<Cache<IndexQuery, IndexResultSet>> queryCacheProvider, final Provider<IndexStore> indexStoreProvider,
            final Provider<SchemaInternal> schemaProvider, final Provider<Boolean> useCachesProvider) {
        // The lambda defers every provider get until the factory is asked for an executor, so each
        // executor gets the provider values current at that time. The arguments go in the
        // constructor's order, context through useCaches, and a null Boolean from
        // useCachesProvider fails on unboxing inside the constructor.
        return () -> new GraphQueryExecutorImpl<>(contextProvider.get(), addedRelationsProvider.get(), deletedRelationsProvider.get(),
                indexCacheProvider.get(), queryCacheProvider.get(), indexStoreProvider.get(), schemaProvider.get(), useCachesProvider.get());
    }
}
