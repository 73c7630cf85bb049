/*
 * Holds a CQL statement with the options it runs under, plus a tracing id that can be attached
 * after construction. toString joins all three into one attribute string.
 */
package com.datastax.bdp.gcore.datastore;

import com.datastax.bdp.gcore.events.attributes.FormatableAttribute;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;

import java.util.UUID;

public class DatastoreQueryProfile implements FormatableAttribute
{
    public final CqlStatement statement;
    public final Statement.Options options;
    public UUID tracingUUID;

    public DatastoreQueryProfile(CqlStatement statement, Statement.Options options)
    {
        // Statement and options must both be non-null, else IllegalArgumentException. The tracing
        // id may stay null until setTracingUUID is called, and then prints as null.
        Preconditions.checkArgument(statement != null && options != null);
        this.options = options;
        this.statement = statement;
    }

    public CqlStatement getStatement()
    {
        return statement;
    }

    public Statement.Options getOptions()
    {
        return options;
    }

    public UUID getTracingUUID()
    {
        return tracingUUID;
    }

    public void setTracingUUID(UUID tracingUUID)
    {
        this.tracingUUID = tracingUUID;
    }

    public String toString()
    {
        return statement + "(" + options + "):" + tracingUUID;
    }
}
