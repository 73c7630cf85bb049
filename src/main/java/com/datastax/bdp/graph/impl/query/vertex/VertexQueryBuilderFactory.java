package com.datastax.bdp.graph.impl.query.vertex;

import com.datastax.bdp.graph.api.DsegVertex;

/**
 * Starts queries of a vertex's relations.
 */
public interface VertexQueryBuilderFactory {

    VertexQueryBuilder newQuery(DsegVertex vertex);
}
