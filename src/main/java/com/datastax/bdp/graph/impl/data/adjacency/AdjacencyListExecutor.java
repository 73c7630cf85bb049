/*
 * Single-method contract that answers an adjacency list query with its entries, so a lambda can
 * implement it.
 */
package com.datastax.bdp.graph.impl.data.adjacency;

@FunctionalInterface
public interface AdjacencyListExecutor {

    AdjacencyListEntries queryAdjacency(AdjacencyListQuery query);

}
