package com.datastax.bdp.graph.impl.query.graph;

/**
 * Runs the graph-wide queries of elements of type E.
 */
public interface GraphQueryExecutor<E> {
}
