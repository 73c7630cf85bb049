package com.datastax.bdp.graph.impl.query.vertex;

import com.datastax.bdp.graph.impl.data.adjacency.AdjacencyListQuery;
import com.datastax.bdp.graph.impl.element.relation.DsegRelation;
import com.datastax.bdp.graph.impl.query.QueryExecutor;

/**
 * Runs the queries of a vertex's relations.
 */
public interface VertexQueryExecutor extends QueryExecutor<VertexCentricQuery, DsegRelation, AdjacencyListQuery> {
}
