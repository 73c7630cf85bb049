/*
 * Guice module that binds one graph's objects. configure fixes the name, configuration and
 * GraphContext as instances made once, so every injection sees the same objects. idAllocator adds
 * an unscoped provider method. This module binds no DataStore, so the injector it is installed in
 * must supply one before an IdAllocator.Builder can be injected.
 */
package com.datastax.bdp.graph.impl;

import com.datastax.bdp.gcore.context.Context;
import com.datastax.bdp.gcore.context.GraphContext;
import com.datastax.bdp.gcore.datastore.DataStore;
import com.datastax.bdp.gcore.shareddata.SharedData;
import com.datastax.bdp.gcore.shareddata.SharedDataProvider;
import com.datastax.bdp.graph.id.allocator.IdAllocator;
import com.datastax.bdp.graph.impl.data.adjacency.AdjacencyListStoreCache;
import com.datastax.bdp.graph.impl.schema.SchemaIdFactoryImpl;
import com.datastax.bdp.graph.impl.schema.internal.SchemaIdFactory;
import com.datastax.bdp.graph.inject.Graph;
import com.datastax.bdp.graph.inject.GraphKeyspace;
import com.datastax.bdp.graph.inject.Schema;
import com.datastax.dse.byos.shade.com.google.inject.AbstractModule;
import com.datastax.dse.byos.shade.com.google.inject.Provides;
import com.datastax.dse.byos.shade.com.google.inject.Singleton;

import java.util.Collections;

import org.apache.commons.configuration.Configuration;

/**
 * The bindings of one graph (the configuration only names the graph class): its name, context, shared data (schema and graph dataspaces in the
 * graph's system keyspace), schema ids and adjacency cache.
 */
public class GraphModule extends AbstractModule {

    /**
     * Together with systemKeyspace, this names where schema ids are allocated: the schema_ids
     * table of the graph's system keyspace.
     */
    static final String SCHEMA_IDS_TABLE = "schema_ids";

    private final Context context;
    private final String name;
    private final String systemKeyspace;
    private final Configuration configuration;

    public GraphModule(Context context, String name, String systemKeyspace, Configuration configuration) {
        this.context = context;
        this.name = name;
        this.systemKeyspace = systemKeyspace;
        this.configuration = configuration;
    }

    @Override
    protected void configure() {
        // @GraphKeyspace String resolves to the graph name, not systemKeyspace. With name n and
        // system keyspace s, this binding yields n, while the shared data and id allocator below
        // use s.
        bind(String.class).annotatedWith(GraphKeyspace.class).toInstance(name);
        // Scoped as a singleton within this injector, so every injection point for this graph
        // shares one DseGraphImpl.
        bind(DseGraphImpl.class).in(Singleton.class);
        bind(Configuration.class).toInstance(configuration);
        // The GraphContext is built once here with an empty map and reused for every injection.
        bind(GraphContext.class).toInstance(new GraphContext(context, name, Collections.emptyMap()));
        // Schema and Graph shared data get separate providers under distinct annotated keys, both
        // in systemKeyspace, so their data stays apart.
        bind(SharedData.class).annotatedWith(Schema.class).toProvider(new SharedDataProvider(false, systemKeyspace, Schema.class));
        bind(SharedData.class).annotatedWith(Graph.class).toProvider(new SharedDataProvider(false, systemKeyspace, Graph.class));
        bind(SchemaIdFactory.class).to(SchemaIdFactoryImpl.class);
        // its keys (label and vertex ids) repeat in every graph
        bind(AdjacencyListStoreCache.class).in(Singleton.class);
    }

    /**
     * Without a scope, Guice calls this method for each injection, so every consumer gets its own
     * IdAllocator.Builder.
     */
    @Provides
    IdAllocator.Builder idAllocator(DataStore dataStore) {
        return new IdAllocator.Builder(dataStore, systemKeyspace, SCHEMA_IDS_TABLE);
    }
}
