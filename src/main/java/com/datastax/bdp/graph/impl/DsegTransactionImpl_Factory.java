/*
 * Builds a new DsegTransactionImpl each time the returned factory's get is called, from sixteen
 * providers captured by create. Nothing is resolved when create runs. Each provider is asked for
 * its value only at get time, once per transaction built, so scoping of each dependency is left to
 * its provider.
 */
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
import com.datastax.dse.byos.shade.javax.inject.Provider;
import dagger.internal.Factory;

/**
 * Builds {@link DsegTransactionImpl} from its providers, in the form Dagger generates.
 */
public final class DsegTransactionImpl_Factory {

    /**
     * The private constructor prevents instances, so create is the only entry point.
     */
    private DsegTransactionImpl_Factory() {
    }

    /**
     * The parameter order must match the DsegTransactionImpl constructor exactly. readOnlyProvider
     * and useCachesProvider are both Provider<Boolean> and are told apart only by position, so
     * swapping them would still compile but invert both flags.
     */
    public static Factory<DsegTransactionImpl> create(
            final Provider<DseGraphImpl> graphProvider,
            final Provider<TransactionContext> contextProvider,
            final Provider<SchemaInternal> schemaProvider,
            final Provider<AdjacencyListStore> adjacencyListStoreProvider,
            final Provider<IndexStoreCache> indexStoreCacheProvider,
            final Provider<VertexIdAssigner> vertexIdAssignerProvider,
            final Provider<VertexQueryBuilderFactory> vertexQueryBuilderFactoryProvider,
            final Provider<GraphQueryBuilderFactory> graphQueryBuilderFactoryProvider,
            final Provider<DsegTransaction.ThreadingModel> threadingModelProvider,
            final Provider<AddedRelationsContainer> addedRelationsProvider,
            final Provider<DeletedRelationsContainer> deletedRelationsProvider,
            final Provider<TransactionIndexCache> indexCacheProvider,
            final Provider<TransactionVertexCache> vertexCacheProvider,
            final Provider<Boolean> readOnlyProvider,
            final Provider<Boolean> useCachesProvider,
            final Provider<AutoClosableRegistry> autoClosableRegistryProvider) {
        // Java evaluates the arguments left to right. If a provider throws, for example
        // vertexIdAssignerProvider, the providers after it are never called and no transaction is
        // constructed.
        return () -> new DsegTransactionImpl(graphProvider.get(), contextProvider.get(), schemaProvider.get(), adjacencyListStoreProvider.get(), indexStoreCacheProvider.get(), vertexIdAssignerProvider.get(), vertexQueryBuilderFactoryProvider.get(), graphQueryBuilderFactoryProvider.get(), threadingModelProvider.get(), addedRelationsProvider.get(), deletedRelationsProvider.get(), indexCacheProvider.get(), vertexCacheProvider.get(), readOnlyProvider.get(), useCachesProvider.get(), autoClosableRegistryProvider.get());
    }
}
