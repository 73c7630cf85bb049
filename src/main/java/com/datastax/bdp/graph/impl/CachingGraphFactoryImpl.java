package com.datastax.bdp.graph.impl;

import com.datastax.bdp.graph.api.DseGraphInternal;
import com.datastax.bdp.graph.inject.Graph;
import com.datastax.dse.byos.shade.com.google.inject.Injector;
import com.datastax.dse.byos.shade.javax.inject.Inject;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.configuration.Configuration;

/**
 * The graph class named in a graph's configuration ("gremlin.graph"): the node's graph factory keeping
 * one graph per name, so that TinkerPop's GraphFactory.open(graph.configuration()) gives that graph.
 */
public class CachingGraphFactoryImpl extends DseGraphFactoryImpl {

    private final ConcurrentMap<String, DseGraphInternal> graphs = new ConcurrentHashMap<>();

    @Inject
    public CachingGraphFactoryImpl(Injector dseInjector, @Graph OverridesProvider graphOverrides, GraphSystemFactory management) {
        super(dseInjector, graphOverrides, management);
    }

    /**
     * The open graph of the name, or the graph opened now and kept.
     */
    @Override
    public DseGraphImpl open(String name) {
        return (DseGraphImpl) getIfCachedOrOpenAndCache(name);
    }

    @Override
    public Optional<DseGraphInternal> getIfOpen(String graphName) {
        return Optional.ofNullable(graphs.get(graphName));
    }

    @Override
    public DseGraphInternal getIfCachedOrOpenAndCache(String name) {
        return graphs.computeIfAbsent(name, super::open);
    }

    public static DseGraphInternal open(Configuration configuration) {
        return DseGraphFactoryImpl.open(configuration);
    }
}
