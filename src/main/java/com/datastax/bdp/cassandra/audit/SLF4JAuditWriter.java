package com.datastax.bdp.cassandra.audit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes each event as one line to the logger named {@value #LOGGER_NAME}; it records while that
 * logger is on at INFO (see conf/logback.xml).
 */
public class SLF4JAuditWriter implements IAuditWriter
{
    public static final String LOGGER_NAME = "audit";
    private static final Logger logger = LoggerFactory.getLogger(LOGGER_NAME);

    @Override
    public void recordEvent(AuditableEvent event)
    {
        // one line an event: line breaks (a failure's stack trace) become spaces
        logger.info(event.toString().replaceAll("\\R\\s*", " "));
    }

    @Override
    public boolean isLoggingEnabled()
    {
        return logger.isInfoEnabled();
    }
}
