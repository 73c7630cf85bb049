package com.datastax.bdp.graph.api;

/**
 * A graph opened on this node.
 */
public interface DseGraphInternal {
}
