package com.datastax.bdp.graph.impl;

import com.datastax.dse.byos.shade.javax.inject.Inject;

/**
 * The management of the node's graphs, handed to the graph factory.
 */
public class GraphSystemFactory {

    @Inject
    public GraphSystemFactory() {
    }
}
