/*
 * Logback filter that drops one specific log message and lets every other message pass on.
 */
package com.datastax.bdp.hivemetastore;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

/**
 * Suppresses the error logged when the default database already exists.
 */
public class DBCreationErrorFilter extends Filter<ILoggingEvent> {
    @Override
    public FilterReply decide(ILoggingEvent iLoggingEvent) {
        // Matching is by substring, so any message containing this text is denied; all others get
        // NEUTRAL and go on to later filters.
        if (iLoggingEvent.getMessage().contains("message:Database default already exists"))
            return FilterReply.DENY;
        return FilterReply.NEUTRAL;
    }
}
