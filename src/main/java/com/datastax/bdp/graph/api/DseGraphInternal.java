package com.datastax.bdp.graph.api;

import org.apache.tinkerpop.gremlin.structure.Graph;

/**
 * A graph opened on this node.
 */
public interface DseGraphInternal extends Graph {
}
