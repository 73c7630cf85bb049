/*
 * Supplies the objects one graph transaction works with, as a Dagger module. The constructor
 * stores the graph-wide services and opens a transaction context from the graph context using the
 * group name, options and observer manager. It then reads from that context the settings that
 * later choose implementations: threading model, read-only flag, cache use, vertex cache size and
 * the relation mutation limit. Provider methods either hand back the stored services or build
 * per-transaction stores, caches and query factories, and those marked @Singleton give one
 * instance per component. Closing the shared registry closes the opened context and both shared
 * data objects.
 */
package com.datastax.bdp.graph.impl;

import com.datastax.bdp.gcore.config.definition.ConfigOption;
import com.datastax.bdp.gcore.context.Context;
import com.datastax.bdp.gcore.context.GraphContext;
import com.datastax.bdp.gcore.context.TransactionContext;
import com.datastax.bdp.gcore.context.identifiers.TransactionIdentifier;
import com.datastax.bdp.gcore.datastore.DataStore;
import com.datastax.bdp.gcore.events.EventObserverManager;
import com.datastax.bdp.gcore.inject.AutoClosableRegistry;
import com.datastax.bdp.gcore.security.Authorization;
import com.datastax.bdp.gcore.shareddata.SharedData;
import com.datastax.bdp.graph.api.DsegElement;
import com.datastax.bdp.graph.impl.data.AuthenticatingDataStore;
import com.datastax.bdp.graph.impl.data.DDLQueryBuilder;
import com.datastax.bdp.graph.impl.data.adjacency.AdjacencyListStore;
import com.datastax.bdp.graph.impl.data.adjacency.AdjacencyListStoreCache;
import com.datastax.bdp.graph.impl.data.adjacency.AdjacencyListStoreImpl;
import com.datastax.bdp.graph.impl.data.index.IndexQuery;
import com.datastax.bdp.graph.impl.data.index.IndexResultSet;
import com.datastax.bdp.graph.impl.data.index.IndexStore;
import com.datastax.bdp.graph.impl.data.index.IndexStoreCache;
import com.datastax.bdp.graph.impl.data.index.IndexStoreImpl;
import com.datastax.bdp.graph.impl.datastructures.indexcache.ConcurrentTransactionIndexCache;
import com.datastax.bdp.graph.impl.datastructures.indexcache.SimpleTransactionIndexCache;
import com.datastax.bdp.graph.impl.datastructures.indexcache.TransactionIndexCache;
import com.datastax.bdp.graph.impl.datastructures.relations.AddedRelationsContainer;
import com.datastax.bdp.graph.impl.datastructures.relations.ConcurrentBufferAddedRelations;
import com.datastax.bdp.graph.impl.datastructures.relations.ConcurrentDeletedRelations;
import com.datastax.bdp.graph.impl.datastructures.relations.DeletedRelationsContainer;
import com.datastax.bdp.graph.impl.datastructures.relations.SimpleAddedRelations;
import com.datastax.bdp.graph.impl.datastructures.relations.SimpleDeletedRelations;
import com.datastax.bdp.graph.impl.datastructures.vertexcache.GuavaTransactionVertexCache;
import com.datastax.bdp.graph.impl.datastructures.vertexcache.TransactionVertexCache;
import com.datastax.bdp.graph.impl.idassigner.VertexIdAssigner;
import com.datastax.bdp.graph.impl.query.graph.GraphQueryBuilderFactory;
import com.datastax.bdp.graph.impl.query.graph.GraphQueryBuilderImplFactory;
import com.datastax.bdp.graph.impl.query.graph.GraphQueryExecutor;
import com.datastax.bdp.graph.impl.query.graph.GraphQueryExecutorImpl;
import com.datastax.bdp.graph.impl.query.vertex.VertexQueryBuilderFactory;
import com.datastax.bdp.graph.impl.query.vertex.VertexQueryBuilderImplFactory;
import com.datastax.bdp.graph.impl.query.vertex.VertexQueryExecutor;
import com.datastax.bdp.graph.impl.query.vertex.VertexQueryExecutorImpl;
import com.datastax.bdp.graph.impl.schema.SchemaImpl;
import com.datastax.bdp.graph.impl.schema.SchemaMigrations;
import com.datastax.bdp.graph.impl.schema.internal.SchemaIdFactory;
import com.datastax.bdp.graph.impl.schema.internal.SchemaInternal;
import com.datastax.bdp.graph.inject.Graph;
import com.datastax.bdp.graph.inject.GraphKeyspace;
import com.datastax.bdp.graph.inject.Query;
import com.datastax.bdp.graph.inject.ReadOnly;
import com.datastax.bdp.graph.inject.Root;
import com.datastax.bdp.graph.inject.Schema;
import com.datastax.bdp.graph.inject.TransactionName;
import com.datastax.bdp.graph.inject.UseCaches;
import com.datastax.bdp.graph.inject.UserName;
import com.datastax.bdp.graph.traversalmsg.StatementMessenger;
import com.datastax.dse.byos.shade.com.google.auto.factory.AutoFactory;
import com.datastax.dse.byos.shade.com.google.auto.factory.Provided;
import com.datastax.dse.byos.shade.com.google.common.cache.Cache;
import com.datastax.dse.byos.shade.com.google.common.cache.CacheBuilder;
import com.datastax.dse.byos.shade.com.google.common.cache.Weigher;
import com.datastax.dse.byos.shade.javax.inject.Provider;
import com.datastax.dse.byos.shade.javax.inject.Singleton;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.Lazy;
import dagger.Module;
import dagger.Provides;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

import org.apache.cassandra.auth.AuthenticatedUser;
import org.apache.cassandra.service.QueryState;

import static com.datastax.bdp.graph.config.ConfigurationDefinitions.MAX_TX_RELATION_MUTATIONS;
import static com.datastax.bdp.graph.config.ConfigurationDefinitions.TX_READ_ONLY;
import static com.datastax.bdp.graph.config.ConfigurationDefinitions.TX_SINGLE_THREAD;
import static com.datastax.bdp.graph.config.ConfigurationDefinitions.TX_THREAD_BOUND;
import static com.datastax.bdp.graph.config.ConfigurationDefinitions.TX_USE_CACHES;
import static com.datastax.bdp.graph.config.ConfigurationDefinitions.TX_VERTEX_CACHE_SIZE;
import static com.datastax.bdp.graph.config.ConfigurationDefinitions.TX_VERTEX_DIRTY_SIZE;

/**
 * Dagger module to provide transaction-scoped objects.
 */
@Module
@AutoFactory
public class TransactionModule {
    /**
     * Lower bound on the vertex cache size for transactions that can write. Read-only transactions
     * keep the configured size even when it is below this.
     */
    private final static long MIN_VERTEX_CACHE_SIZE = 100L;

    /**
     * Opened once in the constructor from the graph context. Every configuration lookup in this
     * module goes through it, and so do the Context and TransactionContext bindings.
     */
    private final TransactionContext context;

    private final Optional<AuthenticatedUser> user;
    /**
     * Single when the transaction is configured as single-threaded or thread-bound, otherwise
     * Multi. It picks between the simple and the concurrent index cache and relation containers.
     */
    private final DsegTransaction.ThreadingModel threadingModel;
    /**
     * Always 1, and passed as the concurrency level of both the query cache and the vertex cache.
     */
    private final int concurrencyLevel;
    private final boolean readOnly;
    /**
     * Configured vertex cache size, raised to at least MIN_VERTEX_CACHE_SIZE unless the
     * transaction is read-only. Only the vertex cache uses it.
     */
    private long effectiveVertexCacheSize;
    private final boolean useCaches;
    /**
     * Capacity handed to both the added and the deleted relations containers.
     */
    private final int maxRelationMutations;
    private final GraphContext graphContext;
    private final DseGraphImpl graph;
    private final String groupName;
    private final Map<ConfigOption<?>, ?> configOptions;
    private final Optional<QueryState> queryState;
    private final EventObserverManager eventObserverManager;
    private final SharedData sharedData;
    private final SharedData graphSharedData;
    private final SchemaIdFactory schemaIdFactory;
    private final Authorization authorization;
    private final ObjectMapper objectMapper;
    private final ExecutorService executor;
    private final ExecutorService queryExecutor;
    private final DataStore dataStore;
    private final StatementMessenger statementMessenger;
    private final VertexIdAssigner vertexIdAssigner;
    private AdjacencyListStoreCache adjacencyCache;
    private IndexStoreCache indexStoreCache;
    private DDLQueryBuilder.Factory ddlQueryBuilder;
    /**
     * Owned by this module and handed out as a singleton, so other transaction objects can
     * register what must be closed with it.
     */
    private AutoClosableRegistry autoClosableRegistry = new AutoClosableRegistry();

    /**
     * Takes the shared services first, then the per-transaction values. The group name also
     * becomes the transaction name.
     */
    public TransactionModule(@Provided GraphContext graphContext,
                             @Provided DseGraphImpl graph,
                             @Schema @Provided SharedData sharedData,
                             @Graph @Provided SharedData graphSharedData,
                             @Provided SchemaIdFactory schemaIdFactory,
                             @Provided Authorization authorization,
                             @Provided ObjectMapper objectMapper,
                             @Root @Provided ExecutorService executor,
                             @Query @Provided ExecutorService queryExecutor,
                             @Provided DataStore dataStore,
                             @Provided StatementMessenger statementMessenger,
                             @Provided VertexIdAssigner vertexIdAssigner,
                             @Provided AdjacencyListStoreCache adjacencyCache,
                             @Provided IndexStoreCache indexStoreCache,
                             @Provided DDLQueryBuilder.Factory ddlQueryBuilder,
                             String groupName,
                             Map<ConfigOption<?>, ?> configOptions,
                             Optional<AuthenticatedUser> user,
                             Optional<QueryState> queryState,
                             EventObserverManager eventObserverManager)
    {
        this.graphContext       = graphContext;
        this.adjacencyCache     = adjacencyCache;
        this.indexStoreCache    = indexStoreCache;
        this.ddlQueryBuilder    = ddlQueryBuilder;
        this.user               = user;
        this.graph              = graph;
        this.groupName          = groupName;
        this.configOptions      = configOptions;
        this.queryState         = queryState;
        this.eventObserverManager = eventObserverManager;
        this.sharedData         = sharedData;
        this.graphSharedData    = graphSharedData;
        this.schemaIdFactory    = schemaIdFactory;
        this.authorization      = authorization;
        this.objectMapper       = objectMapper;
        this.executor           = executor;
        this.queryExecutor      = queryExecutor;
        this.dataStore          = dataStore;
        this.statementMessenger = statementMessenger;
        this.vertexIdAssigner   = vertexIdAssigner;

        // Must come before any configuration read below, because every option is looked up in this
        // context rather than in the raw option map.
        this.context = graphContext.openTransactionContext(groupName, configOptions, eventObserverManager);

        this.useCaches = context.get(TX_USE_CACHES);

        // Decide threading model
        if (context.get(TX_SINGLE_THREAD) || context.get(TX_THREAD_BOUND)) {
            threadingModel = DsegTransaction.ThreadingModel.Single;
        } else {
            threadingModel = DsegTransaction.ThreadingModel.Multi;
        }

        concurrencyLevel = 1;
        readOnly = context.get(TX_READ_ONLY);
        effectiveVertexCacheSize =  context.get(TX_VERTEX_CACHE_SIZE);
        maxRelationMutations = context.get(MAX_TX_RELATION_MUTATIONS);
        // Example: a configured size of 20 becomes 100 for a writable transaction and stays 20 for
        // a read-only one.
        if (!readOnly)
            effectiveVertexCacheSize = Math.max(MIN_VERTEX_CACHE_SIZE, effectiveVertexCacheSize);



        // Registered so that closing the registry also closes the transaction context opened
        // above, and the shared data (their refresh) that the transaction got.
        autoClosableRegistry.add(context);
        autoClosableRegistry.add(sharedData);
        autoClosableRegistry.add(graphSharedData);
    }

    @Provides
    @GraphKeyspace
    String keyspace() {
        // The graph's name serves as the keyspace name.
        return graph.name();
    }

    @Provides TransactionContext transactionContext() {
        return context;
    }

    @Provides @Graph GraphContext graphContext() {
        return graphContext;
    }

    /**
     * Returns the same object as transactionContext(), so injecting Context or TransactionContext
     * yields the one transaction context.
     */
    @Provides Context context() {
        return transactionContext();
    }

    @Provides
    @UserName Optional<AuthenticatedUser> user() {
        return user;
    }

    @Provides TransactionIdentifier transactionIdentifier() {
        // Read from the transaction context opened in the constructor.
        return transactionContext().getTransactionIdentifier();
    }

    @Provides DseGraphImpl graph() {
        return graph;
    }

    @Provides
    @Singleton
    SchemaInternal schema(SchemaImpl schema) {return schema; }

    @Provides
    @Schema
    SharedData sharedData() {
        return sharedData;
    }

    @Provides
    @Graph
    SharedData graphSharedData() {
        return graphSharedData;
    }

    @Provides SchemaIdFactory idFactory() {
        return schemaIdFactory;
    }

    /**
     * Schema shared data listeners resolve to the schema migrations object.
     */
    @Provides @Schema SharedData.Listener listener(SchemaMigrations migrations) { return migrations; }

    @Provides
    Authorization authorization() {
        return authorization;
    }

    @Provides
    ObjectMapper objectMapper() {
        return objectMapper;
    }

    /**
     * The group name given when the module was created.
     */
    @Provides @TransactionName String transactionName() {
        return groupName;
    }

    @Provides @Root
    ExecutorService executor() {
        return executor;
    }

    /**
     * Binds AdjacencyListStore to its implementation, with one instance per component.
     */
    @Provides @Singleton
    AdjacencyListStore adjacencyListStore(AdjacencyListStoreImpl store) {
        return store;
    }

    @Provides @Query
    ExecutorService queryExecutor() {
        return queryExecutor;
    }

    /**
     * Wraps the graph-wide data store with the transaction's user and query state. Because it is a
     * singleton, the whole transaction shares one wrapped store.
     */
    @Provides @Singleton DataStore datastore(Context context) {
        return new AuthenticatingDataStore(dataStore, user, queryState);
    }

    @Provides
    StatementMessenger statementMessenger() {
        return statementMessenger;
    }

    @Provides
    VertexIdAssigner vertexIdAssigner() {
        return vertexIdAssigner;
    }

    /**
     * Unscoped, so each injection gets a new factory. Its dependencies are passed as providers and
     * resolved only when the factory asks for them.
     */
    @Provides VertexQueryBuilderFactory vertexQueryBuilderFactory(Provider<SchemaInternal> schemaProvider,
                                                        Provider<AdjacencyListStore> adjacencyListStoreProvider,
                                                        Provider<VertexQueryExecutor> vertexQueryExecutorProvider,
                                                        Provider<TransactionContext> contextProvider) {
        return new VertexQueryBuilderImplFactory(schemaProvider, adjacencyListStoreProvider,
                                                 vertexQueryExecutorProvider, contextProvider);
    }

    /**
     * One graph query builder factory per component, built from providers of the schema, context,
     * executor and index store.
     */
    @Provides @Singleton GraphQueryBuilderFactory graphQueryBuilderFactory(Provider<SchemaInternal> schemaProvider,
                                                         Provider<TransactionContext> contextProvider,
                                                         Provider<GraphQueryExecutor<DsegElement>> executorProvider,
                                                         Provider<IndexStore> indexStoreProvider) {
        return new GraphQueryBuilderImplFactory(schemaProvider, contextProvider, executorProvider, indexStoreProvider);
    }

    @Provides @Singleton GraphQueryExecutor<DsegElement> graphQueryExecutor(GraphQueryExecutorImpl<DsegElement> executor) {
        return executor;
    }

    @Provides @Singleton VertexQueryExecutor vertexQueryExecutor(VertexQueryExecutorImpl executor) {
        return executor;
    }

    @Provides
    @Singleton
    IndexStore indexStore(IndexStoreImpl indexStore) {
        return indexStore;
    }

    @Provides
    DsegTransaction.ThreadingModel threadingModel() {
        return threadingModel;
    }

    @Provides @Singleton
    TransactionIndexCache indexCache(Lazy<SimpleTransactionIndexCache> simple,
                                                    Lazy<ConcurrentTransactionIndexCache> concurrent) {
        // Lazy means only the chosen implementation is constructed and the other is never created.
        // Any threading model other than Single or Multi fails with UnsupportedOperationException.
        switch (threadingModel) {
            case Single:
                return simple.get();
            case Multi:
                return concurrent.get();
            default:
                throw new UnsupportedOperationException("Unknown threading model");
        }
    }

    @Provides
    @Singleton
    AddedRelationsContainer addedRelationsContainer() {
        // Both variants get the same maxRelationMutations capacity. The concurrent buffer variant
        // is used for the Multi model.
        switch (threadingModel) {
            case Single:
                return new SimpleAddedRelations(maxRelationMutations);
            case Multi:
                return new ConcurrentBufferAddedRelations(maxRelationMutations);
            default:
                throw new UnsupportedOperationException("Unknown threading model");
        }
    }

    @Provides
    @Singleton
    DeletedRelationsContainer deletedRelationsContainer() {
        // Mirrors the added relations choice, so added and deleted relations follow the same
        // threading model.
        switch (threadingModel) {
            case Single:
                return new SimpleDeletedRelations(maxRelationMutations);
            case Multi:
                return new ConcurrentDeletedRelations(maxRelationMutations);
            default:
                throw new UnsupportedOperationException("Unknown threading model");
        }
    }

    @Provides
    @Singleton
    Cache<IndexQuery, IndexResultSet> queryCache(@UseCaches boolean useCaches) {
        // Cost the results in cache by their size
        if (useCaches) {
            // With caches on, entries are weighed rather than counted. The total weight is capped
            // at half the configured vertex cache size, read straight from the context, so the
            // MIN_VERTEX_CACHE_SIZE floor does not apply here. Example: a configured size of 1000
            // allows weight 500, and a result set of size 8 weighs 10, so about fifty such entries
            // fit.
            return CacheBuilder.newBuilder()
                .weigher(new Weigher<IndexQuery, IndexResultSet>() {
                    @Override
                    public int weigh(IndexQuery q, IndexResultSet r) {
                        // The constant 2 gives even an empty result set a weight of 2 rather than
                        // 0.
                        return 2 + r.size();
                    }
                })
                .concurrencyLevel(concurrencyLevel)
                .maximumWeight(context.<Long>get(TX_VERTEX_CACHE_SIZE) / 2L)
                .build();
        } else {
            // With caches off, a maximum size of zero keeps the cache from retaining entries while
            // callers still get a usable Cache object.
            return CacheBuilder.newBuilder().maximumSize(0L).build();
        }
    }

    @Provides @Singleton
    TransactionVertexCache vertexCache() {
        // Uses the floored effectiveVertexCacheSize together with the configured dirty size.
        return new GuavaTransactionVertexCache(effectiveVertexCacheSize, concurrencyLevel,
                                               context.<Integer>get(TX_VERTEX_DIRTY_SIZE));
    }

    @Provides @ReadOnly
    Boolean readOnly() {
        // Read once from the transaction context in the constructor.
        return readOnly;
    }

    @Provides
    @Singleton
    AutoClosableRegistry autoClosableRegistry() {
        // The same registry instance that already holds the context and both shared data objects.
        return autoClosableRegistry;
    }

    @Provides AdjacencyListStoreCache adjacencyCache() {
        return adjacencyCache;
    }

    @Provides @UseCaches
    Boolean useCaches() {
        // Also feeds the queryCache provider through its @UseCaches parameter.
        return useCaches;
    }

    @Provides IndexStoreCache indexStoreCache() {
        return indexStoreCache;
    }

    /**
     * Returns the DDL query builder factory passed to the constructor.
     */
    @Provides DDLQueryBuilder.Factory solrConfigGenerator() { return ddlQueryBuilder; }

    /**
     * The same query state that wraps the data store in datastore().
     */
    @Provides Optional<QueryState> queryState() {
        return queryState;
    }
}
