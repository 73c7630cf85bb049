package com.datastax.bdp.cassandra.audit;

/**
 * Interface for audit loggers to implement.
 */
public interface IAuditWriter
{
    void recordEvent(AuditableEvent event);

    /**
     * Reports whether this writer currently records events.
     */
    boolean isLoggingEnabled();
}
