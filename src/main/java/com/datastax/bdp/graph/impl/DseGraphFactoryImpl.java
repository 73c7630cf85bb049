/*
 * Opens graphs by name through a Guice child injector built on a shared parent injector. Every
 * open call first validates the name, then blocks until postStart has stored the system context
 * and set the host id. The static factory field is filled by injection; getFactory and the static
 * open(Configuration) both go through it. The caching lookups are not supported here and throw.
 */
package com.datastax.bdp.graph.impl;

import com.datastax.bdp.gcore.context.Context;
import com.datastax.bdp.gcore.context.SystemContext;
import com.datastax.bdp.gcore.context.identifiers.SystemIdentifier;
import com.datastax.bdp.gcore.inject.HostId;
import com.datastax.bdp.gcore.inject.interceptors.metrics.Metrics;
import com.datastax.bdp.gcore.shareddata.UnavailableException;
import com.datastax.bdp.graph.api.DseGraphInternal;
import com.datastax.bdp.graph.impl.data.DDLQueryBuilder;
import com.datastax.bdp.graph.inject.Graph;
import com.datastax.bdp.server.LifecycleAware;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;
import com.datastax.dse.byos.shade.com.google.inject.Injector;
import com.datastax.dse.byos.shade.com.google.inject.Key;
import com.datastax.dse.byos.shade.com.google.inject.util.Modules;
import com.datastax.dse.byos.shade.javax.inject.Inject;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DseGraphFactoryImpl implements DseGraphFactory, LifecycleAware {
    /**
     * Letters, digits and underscores, one or more; String.matches needs the whole name to match,
     * so "my_graph1" passes and "my-graph" fails.
     */
    private static String GRAPH_NAME_PATTERN = "[a-zA-Z_0-9]+";

    private Injector dseInjector;
    /**
     * Starts at one and reaches zero only when postStart calls countDown, releasing every thread
     * blocked in waitUntilReady.
     */
    private CountDownLatch ready = new CountDownLatch(1);
    private OverridesProvider graphOverrides;
    private GraphSystemFactory management;
    private Context context;

    private static final Logger log = LoggerFactory.getLogger(DseGraphFactoryImpl.class);

    /**
     * Static and set through injection by the members injector; getFactory and the static open
     * read it, so they see null until that injection has happened.
     */
    @Inject
    static DseGraphFactoryImpl factory;

    @Inject
    public DseGraphFactoryImpl(
            Injector dseInjector,
            @Graph OverridesProvider graphOverrides,
            GraphSystemFactory management) {
        this.dseInjector = dseInjector;
        this.graphOverrides = graphOverrides;
        this.management = management;
    }

    @Override
    @Metrics
    public DseGraphImpl open(final String name) {
        Preconditions.checkArgument(name != null, "Graph name is required");
        checkValidName(name);
        waitUntilReady();

        org.apache.commons.configuration.BaseConfiguration graphConfig =
                new org.apache.commons.configuration.BaseConfiguration();
        // The config names CachingGraphFactoryImpl as the graph class and carries the requested
        // name; both are handed to GraphModule.
        graphConfig.setProperty("gremlin.graph", CachingGraphFactoryImpl.class.getName());
        graphConfig.setProperty("gremlin.graph.name", name);

        // Each call builds a new child injector. GraphModule gets the context, the name, the
        // system keyspace derived from the name and the config, and graphOverrides may replace its
        // bindings. The transaction factory interface is bound to its implementation inside this
        // child injector.
        Injector graphInjector = injector().createChildInjector(binder -> {
            binder.install(Modules.override(new GraphModule(context, name,
                    DDLQueryBuilder.Keyspace.System.keyspace(name), graphConfig)).with(module -> graphOverrides.override(module)));
            binder.bind(DsegTransactionFactoryImpl.class);
            binder.bind(DsegTransactionFactory.class).to(DsegTransactionFactoryImpl.class);
        });
        return graphInjector.getInstance(Key.get(DseGraphImpl.class));
    }

    @Override
    public Optional<DseGraphInternal> getIfOpen(String graphName) {
        // This factory keeps no open graphs, so both cache lookups throw
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("Only supported in caching graph factory");
    }

    @Override
    public DseGraphInternal getIfCachedOrOpenAndCache(String name) {
        throw new UnsupportedOperationException("Only supported in caching graph factory");
    }

    /**
     * Every failure throws IllegalArgumentException. For example, null fails the first check and
     * "a-b" fails the pattern; a name that ends with the Pvt or System keyspace suffix also fails,
     * even when it matches the pattern.
     */
    public static void checkValidName(final String graphName) {
        Preconditions.checkArgument(graphName != null, "Graph name is required");
        Preconditions.checkArgument(
                graphName.matches(GRAPH_NAME_PATTERN),
                "gremlin.graph.name must only consist of letters, numbers, and underscores: %s is invalid", graphName);
        Preconditions.checkArgument(
                !graphName.endsWith(DDLQueryBuilder.Keyspace.Pvt.suffix()),
                "gremlin.graph.name must not end with %s", DDLQueryBuilder.Keyspace.Pvt.suffix());
        Preconditions.checkArgument(
                !graphName.endsWith(DDLQueryBuilder.Keyspace.System.suffix()),
                "gremlin.graph.name must not end with %s", DDLQueryBuilder.Keyspace.System.suffix());
    }

    @Override
    public void postStart() {
        // The context must be assigned before countDown, because the latch release is what lets
        // waiting open calls read it; the host id is also copied into the SystemIdentifier before
        // release.
        context = dseInjector.getInstance(SystemContext.class);
        dseInjector.getInstance(SystemIdentifier.class).setHostId(dseInjector.getInstance(Key.get(UUID.class, HostId.class)));
        ready.countDown();
    }

    /**
     * Returns the parent injector, and like open it blocks until postStart has run.
     */
    public Injector injector() {
        waitUntilReady();
        return dseInjector;
    }

    private void waitUntilReady() {
        try {
            // Blocks with no timeout; an interrupt while waiting is turned into
            // UnavailableException.
            ready.await();
        } catch (InterruptedException e) {
            throw new UnavailableException("Cassandra must be started before DSE Graph.");
        }
    }

    public static DseGraphFactory getFactory() {
        return DseGraphFactoryImpl.factory;
    }

    /**
     * Reads the name from gremlin.graph.name and delegates to the injected static factory; a
     * missing name gives IllegalArgumentException, and a value that is not a String fails the
     * cast.
     */
    public static DseGraphInternal open(org.apache.commons.configuration.Configuration configuration) {
        String name = (String) configuration.getProperty("gremlin.graph.name");
        Preconditions.checkArgument(name != null, "Graph name must be specified");
        return factory.open(name);
    }
}
