/*
 * Immutable audit record built through the nested Builder. The constructor copies the builder's
 * type, user, source and operation, and it stamps the time itself. The timestamp therefore marks
 * the moment build() ran, not anything earlier. toString renders every field as pipe-separated
 * key:value pairs.
 */
package com.datastax.bdp.cassandra.audit;

/**
 * One audited event: what happened, who did it, from where, and when (ms since the epoch).
 */
public class AuditableEvent
{
    private final AuditableEventType type;
    private final String user;
    private final String source;
    private final String operation;
    private final long timestamp;

    private AuditableEvent(Builder builder)
    {
        this.type = builder.type;
        this.user = builder.user;
        this.source = builder.source;
        this.operation = builder.operation;
        // Taken from the wall clock when build() runs, so events built within the same millisecond
        // share a timestamp.
        this.timestamp = System.currentTimeMillis();
    }

    public AuditableEventType getType()
    {
        return type;
    }

    public String getUser()
    {
        return user;
    }

    public String getSource()
    {
        return source;
    }

    public String getOperation()
    {
        return operation;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    @Override
    public String toString()
    {
        // type.getCategory() is called here, so an event needs a non-null type to be printed; a
        // null user, source or operation prints as "null".
        return String.format("source:%s|user:%s|timestamp:%d|category:%s|type:%s|operation:%s",
                             source, user, timestamp, type.getCategory(), type, operation);
    }

    public static class Builder
    {
        private final AuditableEventType type;
        private final String user;
        private final String source;
        /**
         * Optional: stays null unless operation() is called before build().
         */
        private String operation;

        public Builder(AuditableEventType type, String user, String source)
        {
            this.type = type;
            this.user = user;
            this.source = source;
        }

        public Builder operation(String operation)
        {
            this.operation = operation;
            return this;
        }

        public AuditableEvent build()
        {
            return new AuditableEvent(this);
        }
    }
}
