/*
 * Builds the object graph behind one graph transaction. A Builder takes a TransactionModule, and
 * the constructor fills every provider field. getTransaction then asks the last provider for a
 * DsegTransactionImpl. initialize assigns the providers in dependency order, because each
 * factory's create call receives the provider fields it needs, and a field read before it is
 * assigned would still be null. Providers wrapped in ScopedProvider keep the first instance they
 * produce for the life of this component. Every transaction and helper built through this
 * component therefore shares that datastore, schema, stores, executors, relation containers,
 * caches and registry.
 */
package com.datastax.bdp.graph.impl;

import com.datastax.bdp.gcore.context.Context;
import com.datastax.bdp.gcore.context.GraphContext;
import com.datastax.bdp.gcore.context.TransactionContext;
import com.datastax.bdp.gcore.datastore.DataStore;
import com.datastax.bdp.gcore.inject.AutoClosableRegistry;
import com.datastax.bdp.gcore.security.Authorization;
import com.datastax.bdp.gcore.shareddata.SharedData;
import com.datastax.bdp.graph.api.DsegElement;
import com.datastax.bdp.graph.impl.data.DDLQueryBuilder;
import com.datastax.bdp.graph.impl.data.adjacency.AdjacencyListStore;
import com.datastax.bdp.graph.impl.data.adjacency.AdjacencyListStoreCache;
import com.datastax.bdp.graph.impl.data.adjacency.AdjacencyListStoreImpl;
import com.datastax.bdp.graph.impl.data.adjacency.AdjacencyListStoreImpl_Factory;
import com.datastax.bdp.graph.impl.data.index.IndexQuery;
import com.datastax.bdp.graph.impl.data.index.IndexResultSet;
import com.datastax.bdp.graph.impl.data.index.IndexStore;
import com.datastax.bdp.graph.impl.data.index.IndexStoreCache;
import com.datastax.bdp.graph.impl.data.index.IndexStoreImpl;
import com.datastax.bdp.graph.impl.data.index.IndexStoreImpl_Factory;
import com.datastax.bdp.graph.impl.datastructures.indexcache.ConcurrentTransactionIndexCache_Factory;
import com.datastax.bdp.graph.impl.datastructures.indexcache.SimpleTransactionIndexCache_Factory;
import com.datastax.bdp.graph.impl.datastructures.indexcache.TransactionIndexCache;
import com.datastax.bdp.graph.impl.datastructures.relations.AddedRelationsContainer;
import com.datastax.bdp.graph.impl.datastructures.relations.DeletedRelationsContainer;
import com.datastax.bdp.graph.impl.datastructures.vertexcache.TransactionVertexCache;
import com.datastax.bdp.graph.impl.idassigner.VertexIdAssigner;
import com.datastax.bdp.graph.impl.query.graph.GraphQueryBuilderFactory;
import com.datastax.bdp.graph.impl.query.graph.GraphQueryExecutor;
import com.datastax.bdp.graph.impl.query.graph.GraphQueryExecutorImpl;
import com.datastax.bdp.graph.impl.query.graph.GraphQueryExecutorImpl_Factory;
import com.datastax.bdp.graph.impl.query.vertex.VertexQueryBuilderFactory;
import com.datastax.bdp.graph.impl.query.vertex.VertexQueryExecutor;
import com.datastax.bdp.graph.impl.query.vertex.VertexQueryExecutorImpl;
import com.datastax.bdp.graph.impl.query.vertex.VertexQueryExecutorImpl_Factory;
import com.datastax.bdp.graph.impl.schema.SchemaImpl;
import com.datastax.bdp.graph.impl.schema.SchemaImpl_Factory;
import com.datastax.bdp.graph.impl.schema.SchemaMigrations;
import com.datastax.bdp.graph.impl.schema.SchemaMigrations_Factory;
import com.datastax.bdp.graph.impl.schema.internal.SchemaIdFactory;
import com.datastax.bdp.graph.impl.schema.internal.SchemaInternal;
import com.datastax.bdp.graph.traversalmsg.StatementMessenger;
import com.datastax.dse.byos.shade.com.google.common.cache.Cache;
import com.datastax.dse.byos.shade.javax.inject.Provider;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.internal.ScopedProvider;

import java.util.Optional;
import java.util.concurrent.ExecutorService;

import org.apache.cassandra.auth.AuthenticatedUser;
import org.apache.cassandra.service.QueryState;

/*
 * This code is generated via Dagger2 and looks messy.
 * Checkout the module definitions
 */
public final class DaggerTransactionComponent implements TransactionComponent {
    /**
     * One provider per injectable dependency; all of them are assigned once, in initialize, and
     * never reassigned afterwards.
     */
    private Provider<DseGraphImpl> graphProvider;
    private Provider<TransactionContext> transactionContextProvider;
    private Provider<SharedData> sharedDataProvider;
    private Provider<SchemaIdFactory> idFactoryProvider;
    private Provider<Context> contextProvider;
    private Provider<GraphContext> graphContextProvider;
    private Provider<DataStore> datastoreProvider;
    private Provider<String> keyspaceProvider;
    private Provider<ObjectMapper> objectMapperProvider;
    private Provider<DDLQueryBuilder.Factory> solrConfigGeneratorProvider;
    private Provider<SchemaMigrations> schemaMigrationsProvider;
    private Provider<SharedData.Listener> listenerProvider;
    private Provider<Authorization> authorizationProvider;
    private Provider<Optional<AuthenticatedUser>> userProvider;
    private Provider<Optional<QueryState>> queryStateProvider;
    private Provider<ExecutorService> executorProvider;
    private Provider<SchemaImpl> schemaImplProvider;
    private Provider<SchemaInternal> schemaProvider;
    private Provider<AdjacencyListStoreCache> adjacencyCacheProvider;
    /**
     * A second ExecutorService provider, distinct from executorProvider: it comes from a different
     * module method and feeds only the adjacency and index stores, while executorProvider feeds
     * SchemaImpl.
     */
    private Provider<ExecutorService> queryExecutorProvider;
    private Provider<StatementMessenger> statementMessengerProvider;
    private Provider<AdjacencyListStoreImpl> adjacencyListStoreImplProvider;
    private Provider<AdjacencyListStore> adjacencyListStoreProvider;
    private Provider<IndexStoreCache> indexStoreCacheProvider;
    private Provider<VertexIdAssigner> vertexIdAssignerProvider;
    /**
     * Read by the vertex query executor, the query cache, the graph query executor and the
     * transaction itself, so all of them see the same module setting.
     */
    private Provider<Boolean> useCachesProvider;
    private Provider<VertexQueryExecutorImpl> vertexQueryExecutorImplProvider;
    private Provider<VertexQueryExecutor> vertexQueryExecutorProvider;
    private Provider<VertexQueryBuilderFactory> vertexQueryBuilderFactoryProvider;
    private Provider<AddedRelationsContainer> addedRelationsContainerProvider;
    private Provider<DeletedRelationsContainer> deletedRelationsContainerProvider;
    private Provider<TransactionIndexCache> indexCacheProvider;
    private Provider<Cache<IndexQuery, IndexResultSet>> queryCacheProvider;
    private Provider<IndexStoreImpl> indexStoreImplProvider;
    private Provider<IndexStore> indexStoreProvider;
    private Provider<GraphQueryExecutorImpl<DsegElement>> graphQueryExecutorImplProvider;
    private Provider<GraphQueryExecutor<DsegElement>> graphQueryExecutorProvider;
    private Provider<GraphQueryBuilderFactory> graphQueryBuilderFactoryProvider;
    private Provider<DsegTransaction.ThreadingModel> threadingModelProvider;
    private Provider<TransactionVertexCache> vertexCacheProvider;
    private Provider<Boolean> readOnlyProvider;
    private Provider<AutoClosableRegistry> autoClosableRegistryProvider;
    private Provider<DsegTransactionImpl> dsegTransactionImplProvider;

    /**
     * Only Builder.build calls this, and only after it has checked that a module is set; the
     * assert is checked only when assertions are enabled.
     */
    private DaggerTransactionComponent(Builder builder) {
        assert builder != null;
        initialize(builder);
    }

    /**
     * Entry point for making a component: set a module on the returned Builder, then call build.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Statement order matters: each create call captures the provider objects passed to it, so
     * every dependency must be assigned above the statement that uses it. For example,
     * datastoreProvider is set before schemaMigrationsProvider, schemaImplProvider and both store
     * providers that take it.
     */
    private void initialize(final Builder builder) {
        this.graphProvider = TransactionModule_GraphFactory.create(builder.transactionModule);
        this.transactionContextProvider =
                TransactionModule_TransactionContextFactory.create(builder.transactionModule);
        this.sharedDataProvider = TransactionModule_SharedDataFactory.create(builder.transactionModule);
        this.idFactoryProvider = TransactionModule_IdFactoryFactory.create(builder.transactionModule);
        this.contextProvider = TransactionModule_ContextFactory.create(builder.transactionModule);
        this.graphContextProvider = TransactionModule_GraphContextFactory.create(builder.transactionModule);
        // Scoped, so SchemaMigrations, SchemaImpl, AdjacencyListStoreImpl and IndexStoreImpl all
        // receive the one DataStore that the module creates from contextProvider.
        this.datastoreProvider =
                ScopedProvider.create(
                        TransactionModule_DatastoreFactory.create(builder.transactionModule, contextProvider));
        this.keyspaceProvider = TransactionModule_KeyspaceFactory.create(builder.transactionModule);
        this.objectMapperProvider = TransactionModule_ObjectMapperFactory.create(builder.transactionModule);
        this.solrConfigGeneratorProvider =
                TransactionModule_SolrConfigGeneratorFactory.create(builder.transactionModule);
        // Not scoped: each get on listenerProvider builds a new SchemaMigrations from the shared
        // datastore, keyspace, shared data, mapper and DDL builder factory.
        this.schemaMigrationsProvider =
                SchemaMigrations_Factory.create(
                        datastoreProvider,
                        keyspaceProvider,
                        sharedDataProvider,
                        objectMapperProvider,
                        solrConfigGeneratorProvider);
        this.listenerProvider =
                TransactionModule_ListenerFactory.create(builder.transactionModule, schemaMigrationsProvider);
        this.authorizationProvider = TransactionModule_AuthorizationFactory.create(builder.transactionModule);
        this.userProvider = TransactionModule_UserFactory.create(builder.transactionModule);
        this.queryStateProvider = TransactionModule_QueryStateFactory.create(builder.transactionModule);
        this.executorProvider = TransactionModule_ExecutorFactory.create(builder.transactionModule);
        // Unscoped by itself, but it is only reached through schemaProvider below, whose
        // ScopedProvider keeps the first schema returned, so at most one SchemaImpl is built per
        // component.
        this.schemaImplProvider =
                SchemaImpl_Factory.create(
                        sharedDataProvider,
                        idFactoryProvider,
                        contextProvider,
                        graphContextProvider,
                        listenerProvider,
                        objectMapperProvider,
                        authorizationProvider,
                        keyspaceProvider,
                        userProvider,
                        queryStateProvider,
                        executorProvider,
                        datastoreProvider);
        // The single SchemaInternal for the component; the adjacency store, both query builder
        // factories, the graph query executor and the transaction all receive this same instance.
        this.schemaProvider =
                ScopedProvider.create(
                        TransactionModule_SchemaFactory.create(builder.transactionModule, schemaImplProvider));
        this.adjacencyCacheProvider = TransactionModule_AdjacencyCacheFactory.create(builder.transactionModule);
        this.queryExecutorProvider = TransactionModule_QueryExecutorFactory.create(builder.transactionModule);
        this.statementMessengerProvider =
                TransactionModule_StatementMessengerFactory.create(builder.transactionModule);
        // Builds the adjacency store implementation from the adjacency cache, keyspace, query
        // executor, shared datastore, shared schema, statement messenger and optional user.
        this.adjacencyListStoreImplProvider =
                AdjacencyListStoreImpl_Factory.create(
                        adjacencyCacheProvider,
                        keyspaceProvider,
                        queryExecutorProvider,
                        datastoreProvider,
                        schemaProvider,
                        statementMessengerProvider,
                        userProvider);
        // The module maps the implementation to the AdjacencyListStore interface, and
        // ScopedProvider caches that result so every consumer shares one store.
        this.adjacencyListStoreProvider =
                ScopedProvider.create(
                        TransactionModule_AdjacencyListStoreFactory.create(
                                builder.transactionModule, adjacencyListStoreImplProvider));
        this.indexStoreCacheProvider = TransactionModule_IndexStoreCacheFactory.create(builder.transactionModule);
        this.vertexIdAssignerProvider =
                TransactionModule_VertexIdAssignerFactory.create(builder.transactionModule);
        this.useCachesProvider = TransactionModule_UseCachesFactory.create(builder.transactionModule);
        // Reads from the shared adjacency store; whether it caches depends on useCachesProvider.
        this.vertexQueryExecutorImplProvider =
                VertexQueryExecutorImpl_Factory.create(adjacencyListStoreProvider, useCachesProvider);
        this.vertexQueryExecutorProvider =
                ScopedProvider.create(
                        TransactionModule_VertexQueryExecutorFactory.create(
                                builder.transactionModule, vertexQueryExecutorImplProvider));
        // Unlike the graph query builder factory, this one is not scoped, so each get asks the
        // module again with the shared schema, store, executor and transaction context.
        this.vertexQueryBuilderFactoryProvider =
                TransactionModule_VertexQueryBuilderFactoryFactory.create(
                        builder.transactionModule,
                        schemaProvider,
                        adjacencyListStoreProvider,
                        vertexQueryExecutorProvider,
                        transactionContextProvider);
        // Scoped so that the graph query executor and the transaction receive the same
        // added-relations container; deletedRelationsContainerProvider below follows the same
        // rule.
        this.addedRelationsContainerProvider =
                ScopedProvider.create(
                        TransactionModule_AddedRelationsContainerFactory.create(builder.transactionModule));
        this.deletedRelationsContainerProvider =
                ScopedProvider.create(
                        TransactionModule_DeletedRelationsContainerFactory.create(builder.transactionModule));
        // The module receives factories for both the simple and the concurrent index cache; which
        // one it returns is decided inside the module, and the result is then cached for the
        // component.
        this.indexCacheProvider =
                ScopedProvider.create(
                        TransactionModule_IndexCacheFactory.create(
                                builder.transactionModule,
                                SimpleTransactionIndexCache_Factory.create(),
                                ConcurrentTransactionIndexCache_Factory.create()));
        // The query result cache is built once, using the useCaches flag.
        this.queryCacheProvider =
                ScopedProvider.create(
                        TransactionModule_QueryCacheFactory.create(builder.transactionModule, useCachesProvider));
        // Unlike the adjacency store, the index store implementation is built without the schema
        // or user: only the index cache, keyspace, query executor and shared datastore.
        this.indexStoreImplProvider =
                IndexStoreImpl_Factory.create(
                        indexStoreCacheProvider,
                        keyspaceProvider,
                        queryExecutorProvider,
                        datastoreProvider);
        this.indexStoreProvider =
                ScopedProvider.create(
                        TransactionModule_IndexStoreFactory.create(builder.transactionModule, indexStoreImplProvider));
        // Combines the shared relation containers, index cache, query cache, index store and
        // schema, so queries run through this executor see the same transaction-wide state as the
        // transaction.
        this.graphQueryExecutorImplProvider =
                GraphQueryExecutorImpl_Factory.create(
                        transactionContextProvider,
                        addedRelationsContainerProvider,
                        deletedRelationsContainerProvider,
                        indexCacheProvider,
                        queryCacheProvider,
                        indexStoreProvider,
                        schemaProvider,
                        useCachesProvider);
        this.graphQueryExecutorProvider =
                ScopedProvider.create(
                        TransactionModule_GraphQueryExecutorFactory.create(
                                builder.transactionModule, graphQueryExecutorImplProvider));
        // Scoped, so every transaction from this component uses one graph query builder factory,
        // backed by the single scoped graph query executor.
        this.graphQueryBuilderFactoryProvider =
                ScopedProvider.create(
                        TransactionModule_GraphQueryBuilderFactoryFactory.create(
                                builder.transactionModule,
                                schemaProvider,
                                transactionContextProvider,
                                graphQueryExecutorProvider,
                                indexStoreProvider));
        this.threadingModelProvider =
                TransactionModule_ThreadingModelFactory.create(builder.transactionModule);
        this.vertexCacheProvider =
                ScopedProvider.create(TransactionModule_VertexCacheFactory.create(builder.transactionModule));
        this.readOnlyProvider = TransactionModule_ReadOnlyFactory.create(builder.transactionModule);
        this.autoClosableRegistryProvider =
                ScopedProvider.create(
                        TransactionModule_AutoClosableRegistryFactory.create(builder.transactionModule));
        // This provider is not wrapped, so each get builds a new DsegTransactionImpl; only the
        // scoped dependencies passed in are shared between those transactions.
        this.dsegTransactionImplProvider =
                DsegTransactionImpl_Factory.create(
                        graphProvider,
                        transactionContextProvider,
                        schemaProvider,
                        adjacencyListStoreProvider,
                        indexStoreCacheProvider,
                        vertexIdAssignerProvider,
                        vertexQueryBuilderFactoryProvider,
                        graphQueryBuilderFactoryProvider,
                        threadingModelProvider,
                        addedRelationsContainerProvider,
                        deletedRelationsContainerProvider,
                        indexCacheProvider,
                        vertexCacheProvider,
                        readOnlyProvider,
                        useCachesProvider,
                        autoClosableRegistryProvider);
    }

    /**
     * Each call returns a new transaction object, but two transactions from the same component
     * share its scoped schema, stores, relation containers, caches and registry.
     */
    @Override
    public DsegTransactionImpl getTransaction() {
        return dsegTransactionImplProvider.get();
    }

    /**
     * Collects the one required TransactionModule before the component can be built.
     */
    public static final class Builder {
        private TransactionModule transactionModule;

        private Builder() {
        }

        /**
         * Fails with IllegalStateException when no module was set. Each call makes a separate
         * component with its own scoped instances, even when the same module is used.
         */
        public TransactionComponent build() {
            if (transactionModule == null) {
                throw new IllegalStateException("transactionModule must be set");
            }
            return new DaggerTransactionComponent(this);
        }

        /**
         * Rejects null at once with NullPointerException rather than waiting for build; a later
         * call replaces the stored module, so the last one set wins.
         */
        public Builder transactionModule(TransactionModule transactionModule) {
            if (transactionModule == null) {
                throw new NullPointerException("transactionModule");
            }
            this.transactionModule = transactionModule;
            return this;
        }
    }
}
