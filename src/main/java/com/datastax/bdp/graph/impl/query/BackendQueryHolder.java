package com.datastax.bdp.graph.impl.query;

import com.datastax.dse.byos.shade.com.google.common.base.MoreObjects;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;

import javax.annotation.concurrent.Immutable;

/**
 * Wraps backend queries, which may be specific to the underlying data but not the query itself.
 * In particular, queries are distinguished by their sorting, i.e. sorted or not sorted.
 * For adjacency list queries, this object wraps all the backend queries need for a single entry
 * in a {@link AndBackendQueryHolder}.
 */
@Immutable
public class BackendQueryHolder<E extends BackendQuery<E>> {

    /**
     * There is no setter, so the wrapped query and its sortedness stay as given to the
     * constructor.
     */
    private E backendQuery;
    private final boolean isSorted;

    public BackendQueryHolder(E backendQuery, boolean sorted) {
        // A holder never wraps null, so callers of getBackendQuery need no null check.
        Preconditions.checkArgument(backendQuery!=null);
        this.backendQuery = backendQuery;
        this.isSorted = sorted;
    }

    public boolean isSorted() {
        return this.isSorted;
    }

    public E getBackendQuery() {
        return backendQuery;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper("Query")
                .add("isSorted", isSorted).add("query", backendQuery).toString();
    }


}
