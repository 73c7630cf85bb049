package com.datastax.bdp.gcore.events;

/**
 * A running timed event, from Context.start; stop ends it.
 */
public interface EventTimer<P>
{
    /**
     * Times nothing and has no attributes.
     */
    EventTimer NO_OP = new EventTimer()
    {
        public void stop()
        {
        }

        public Object getAttributes()
        {
            return null;
        }
    };

    void stop();

    P getAttributes();
}
