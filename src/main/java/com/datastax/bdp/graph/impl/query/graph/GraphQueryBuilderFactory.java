/*
 * Supplies a graph query builder on each call to newQuery.
 */
package com.datastax.bdp.graph.impl.query.graph;

/**
 * Starts graph-wide queries.
 */
public interface GraphQueryBuilderFactory {

    GraphQueryBuilder newQuery();
}
