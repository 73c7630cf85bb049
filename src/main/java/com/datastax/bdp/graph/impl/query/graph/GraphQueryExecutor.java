package com.datastax.bdp.graph.impl.query.graph;

import com.datastax.bdp.graph.api.DsegElement;
import com.datastax.bdp.graph.impl.data.index.IndexQuery;
import com.datastax.bdp.graph.impl.query.QueryExecutor;

/**
 * Runs the graph-wide queries of elements of type E.
 */
public interface GraphQueryExecutor<E extends DsegElement> extends QueryExecutor<GraphCentricQuery, E, IndexQuery> {
}
