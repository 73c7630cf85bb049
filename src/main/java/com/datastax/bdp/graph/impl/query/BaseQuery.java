/*
 * A query limit that must never be negative, with NO_LIMIT, which is Integer.MAX_VALUE, as the
 * default and meaning unbounded.
 */
package com.datastax.bdp.graph.impl.query;

import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;

/**
 * Basic implementation of the standard methods from {@link Query}
 */
public class BaseQuery implements Query {

    private int limit;

    /**
     * The default is no limit.
     */
    public BaseQuery() {
        this(NO_LIMIT);
    }

    public BaseQuery(int limit) {
        Preconditions.checkArgument(limit >= 0);
        this.limit = limit;
    }

    public BaseQuery setLimit(int limit) {
        Preconditions.checkArgument(limit >= 0);
        this.limit = limit;
        return this;
    }

    @Override
    public int getLimit() {
        return limit;
    }

    @Override
    public boolean hasLimit() {
        // The check rejects a negative value and treats any other value but NO_LIMIT as a finite
        // limit, so a limit of 0 still counts as a limit.
        return Query.isValidFiniteLimit(limit);
    }

}
