/*
 * Base for fluent query builders that hold a keyspace. After immutable() is called, a setter
 * changes a clone() and returns it, leaving the shared builder untouched.
 */
package com.datastax.bdp.gcore.datastore;

import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

public abstract class QueryBuilder<T extends QueryBuilder>
{
    private boolean immutable;
    private String keyspace;

    public T immutable()
    {
        immutable = true;
        return (T) this;
    }

    protected T keyspace(String keyspace)
    {
        if (immutable)
        {
            // The copy from clone() must not itself be immutable, or this call would repeat on
            // each new copy.
            return (T) clone().keyspace(keyspace);
        }
        Preconditions.checkArgument(StringUtils.isNotBlank(keyspace));
        this.keyspace = keyspace;
        return (T) this;
    }

    protected boolean isImmutable()
    {
        return immutable;
    }

    protected String keyspace()
    {
        return keyspace;
    }

    public abstract T clone();
}
