package com.datastax.bdp.graph.impl.query;

import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;

/**
 * Base type for all Dseg queries and sub-queries.
 * Currently provides a standard interface for queries with limits.
 */
public interface Query {

    static final int NO_LIMIT = Integer.MAX_VALUE;

    boolean hasLimit();

    int getLimit();

    // Hint whether the query is a count
    default boolean isCount() {
        return false;
    }

    /**
     * Negative limits are rejected. Every non-negative value except NO_LIMIT, including 0, is a
     * finite limit.
     */
    static boolean isValidFiniteLimit(int limit) {
        Preconditions.checkArgument(limit >= 0);
        return limit != NO_LIMIT;
    }

}
