package com.datastax.bdp.graph.impl.datastructures.indexcache;

/**
 * The index query results a transaction keeps.
 */
public interface TransactionIndexCache {
}
