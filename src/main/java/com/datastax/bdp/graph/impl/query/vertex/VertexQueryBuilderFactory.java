package com.datastax.bdp.graph.impl.query.vertex;

/**
 * Starts queries of a vertex's relations.
 */
public interface VertexQueryBuilderFactory {
}
