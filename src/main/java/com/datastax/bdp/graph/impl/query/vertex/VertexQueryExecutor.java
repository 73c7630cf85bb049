package com.datastax.bdp.graph.impl.query.vertex;

/**
 * Runs the queries of a vertex's relations.
 */
public interface VertexQueryExecutor {
}
