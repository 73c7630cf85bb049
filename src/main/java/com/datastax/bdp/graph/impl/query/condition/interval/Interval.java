package com.datastax.bdp.graph.impl.query.condition.interval;

/**
 * The values a property key is restricted to in a query.
 */
public interface Interval {
}
