package com.datastax.bdp.cassandra.audit;

/**
 * The node's audit log: hands events to its {@link IAuditWriter}. Whether it is on is asked of the
 * writer on each call, so it follows the writer's settings while the node runs.
 */
public class AuditLogger
{
    private static final AuditLogger instance = new AuditLogger(new SLF4JAuditWriter());

    private final IAuditWriter writer;

    AuditLogger(IAuditWriter writer)
    {
        this.writer = writer;
    }

    public static AuditLogger getInstance()
    {
        return instance;
    }

    public boolean isEnabled()
    {
        return writer.isLoggingEnabled();
    }

    public void recordEvent(AuditableEvent event)
    {
        writer.recordEvent(event);
    }
}
