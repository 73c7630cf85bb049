package com.datastax.bdp.graph.impl.query;

/**
 * Represents a query that can be executed against the backend.
 */
public interface BackendQuery<Q extends BackendQuery> extends Query {

    /**
     * Returns a query of type Q with the given limit applied.
     */
    public Q updateLimit(int limit);

    public default boolean isScanQuery() {
        return false;
    }
}
