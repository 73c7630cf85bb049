package com.datastax.bdp.gcore.events;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the events of the contexts it is handed to: timed events when they stop and the errors
 * that code reports. It writes them to the log.
 */
public class EventObserverManager
{
    private static final Logger logger = LoggerFactory.getLogger(EventObserverManager.class);

    public <A> void onEvent(StateType<?, A> type, A attributes, long elapsedNanos)
    {
        logger.debug("{} took {} us: {}", type, elapsedNanos / 1000, attributes);
    }

    public <A> void onException(StateType<?, A> type, A attributes, Throwable error)
    {
        logger.info("{}: {}", type, attributes, error);
    }
}
