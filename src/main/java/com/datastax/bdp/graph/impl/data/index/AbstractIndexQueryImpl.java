/*
 * Holds state common to index queries: the keyspace, a row limit where Integer.MAX_VALUE means no
 * limit, and a mutable count flag. The copying constructor keeps the keyspace and count flag but
 * takes a new limit, and getQueryBuilder starts a select in the stored keyspace.
 */
package com.datastax.bdp.graph.impl.data.index;

import com.datastax.bdp.gcore.datastore.CrudQueryBuilder;

public abstract class AbstractIndexQueryImpl implements IndexQuery
{
    protected final String keyspace;
    protected final int limit;
    protected boolean count;

    protected AbstractIndexQueryImpl(String keyspace, int limit)
    {
        this.keyspace = keyspace;
        this.limit = limit;

        count = false;
    }

    protected AbstractIndexQueryImpl(AbstractIndexQueryImpl clone, int newLimit)
    {
        keyspace = clone.keyspace;
        this.limit = newLimit;
        count = clone.count;
    }

    protected CrudQueryBuilder getQueryBuilder()
    {
        return CrudQueryBuilder.select().keyspace(keyspace).limit();
    }

    public boolean hasLimit() {
        return limit != Integer.MAX_VALUE;
    }

    public int getLimit() {
        return limit;
    }

    public boolean isCount() {
        return count;
    }

    public void setCount(boolean count) {
        this.count = count;
    }

}
