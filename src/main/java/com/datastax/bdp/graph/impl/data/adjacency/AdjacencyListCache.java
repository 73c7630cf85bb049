package com.datastax.bdp.graph.impl.data.adjacency;

/**
 * A cache for adjacency list entries.
 */
public interface AdjacencyListCache {
}
