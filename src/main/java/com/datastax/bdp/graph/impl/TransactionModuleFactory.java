/*
 * Builds a TransactionModule for each transaction by combining services held by injected providers
 * with the per-transaction group name, options, user, query state and observer manager. The
 * providers are stored at injection time and only called inside create, so each module receives
 * whatever the providers return at that moment. Because the module's constructor opens a
 * transaction context, each create call opens a new one.
 */
package com.datastax.bdp.graph.impl;

import com.datastax.bdp.gcore.config.definition.ConfigOption;
import com.datastax.bdp.gcore.context.GraphContext;
import com.datastax.bdp.gcore.datastore.DataStore;
import com.datastax.bdp.gcore.events.EventObserverManager;
import com.datastax.bdp.gcore.security.Authorization;
import com.datastax.bdp.gcore.shareddata.SharedData;
import com.datastax.bdp.graph.impl.data.DDLQueryBuilder;
import com.datastax.bdp.graph.impl.data.adjacency.AdjacencyListStoreCache;
import com.datastax.bdp.graph.impl.data.index.IndexStoreCache;
import com.datastax.bdp.graph.impl.idassigner.VertexIdAssigner;
import com.datastax.bdp.graph.impl.schema.internal.SchemaIdFactory;
import com.datastax.bdp.graph.inject.Graph;
import com.datastax.bdp.graph.inject.Query;
import com.datastax.bdp.graph.inject.Root;
import com.datastax.bdp.graph.inject.Schema;
import com.datastax.bdp.graph.traversalmsg.StatementMessenger;
import com.datastax.dse.byos.shade.javax.inject.Inject;
import com.datastax.dse.byos.shade.javax.inject.Provider;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;

import org.apache.cassandra.auth.AuthenticatedUser;
import org.apache.cassandra.service.QueryState;

/**
 * Factory creating TransactionModule instances.
 */
public final class TransactionModuleFactory {
    /**
     * Each field holds a provider, not the service itself, so nothing is resolved until create
     * runs.
     */
    private final Provider<GraphContext> graphContextProvider;
    private final Provider<DseGraphImpl> graphProvider;
    private final Provider<SharedData> sharedDataProvider;
    private final Provider<SharedData> graphSharedDataProvider;
    private final Provider<SchemaIdFactory> schemaIdFactoryProvider;
    private final Provider<Authorization> authorizationProvider;
    private final Provider<ObjectMapper> objectMapperProvider;
    private final Provider<ExecutorService> executorProvider;
    private final Provider<ExecutorService> queryExecutorProvider;
    private final Provider<DataStore> dataStoreProvider;
    private final Provider<StatementMessenger> statementMessengerProvider;
    private final Provider<VertexIdAssigner> vertexIdAssignerProvider;
    private final Provider<AdjacencyListStoreCache> adjacencyCacheProvider;
    private final Provider<IndexStoreCache> indexStoreCacheProvider;
    private final Provider<DDLQueryBuilder.Factory> ddlQueryBuilderProvider;

    /**
     * Dagger injects one provider per shared TransactionModule dependency, in the same order as
     * that constructor's provided parameters.
     */
    @Inject
    public TransactionModuleFactory(Provider<GraphContext> graphContextProvider,
                                    Provider<DseGraphImpl> graphProvider,
                                    @Schema Provider<SharedData> sharedDataProvider,
                                    @Graph Provider<SharedData> graphSharedDataProvider,
                                    Provider<SchemaIdFactory> schemaIdFactoryProvider,
                                    Provider<Authorization> authorizationProvider,
                                    Provider<ObjectMapper> objectMapperProvider,
                                    @Root Provider<ExecutorService> executorProvider,
                                    @Query Provider<ExecutorService> queryExecutorProvider,
                                    Provider<DataStore> dataStoreProvider,
                                    Provider<StatementMessenger> statementMessengerProvider,
                                    Provider<VertexIdAssigner> vertexIdAssignerProvider,
                                    Provider<AdjacencyListStoreCache> adjacencyCacheProvider,
                                    Provider<IndexStoreCache> indexStoreCacheProvider,
                                    Provider<DDLQueryBuilder.Factory> ddlQueryBuilderProvider) {
        this.graphContextProvider       = graphContextProvider;
        this.graphProvider              = graphProvider;
        this.sharedDataProvider         = sharedDataProvider;
        this.graphSharedDataProvider    = graphSharedDataProvider;
        this.schemaIdFactoryProvider    = schemaIdFactoryProvider;
        this.authorizationProvider      = authorizationProvider;
        this.objectMapperProvider       = objectMapperProvider;
        this.executorProvider           = executorProvider;
        this.queryExecutorProvider      = queryExecutorProvider;
        this.dataStoreProvider          = dataStoreProvider;
        this.statementMessengerProvider = statementMessengerProvider;
        this.vertexIdAssignerProvider   = vertexIdAssignerProvider;
        this.adjacencyCacheProvider     = adjacencyCacheProvider;
        this.indexStoreCacheProvider    = indexStoreCacheProvider;
        this.ddlQueryBuilderProvider    = ddlQueryBuilderProvider;
    }

    /**
     * Calls every provider once per invocation and passes the results by position. Two pairs of
     * arguments share a type (SharedData and ExecutorService), so swapping either pair would still
     * compile but bind the wrong objects. The order must therefore match TransactionModule's
     * constructor.
     */
    public TransactionModule create(final String groupName,
                                    final Map<ConfigOption<?>, ?> configOptions,
                                    final Optional<AuthenticatedUser> user,
                                    final Optional<QueryState> queryState,
                                    final EventObserverManager eventObserverManager) {
        // The last five arguments are the caller's values, passed through unchanged.
        return new TransactionModule(
            graphContextProvider.get(),
            graphProvider.get(),
            sharedDataProvider.get(),
            graphSharedDataProvider.get(),
            schemaIdFactoryProvider.get(),
            authorizationProvider.get(),
            objectMapperProvider.get(),
            executorProvider.get(),
            queryExecutorProvider.get(),
            dataStoreProvider.get(),
            statementMessengerProvider.get(),
            vertexIdAssignerProvider.get(),
            adjacencyCacheProvider.get(),
            indexStoreCacheProvider.get(),
            ddlQueryBuilderProvider.get(),
            groupName,
            configOptions,
            user,
            queryState,
            eventObserverManager);
    }
}
