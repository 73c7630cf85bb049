package com.datastax.bdp.gcore.context;

import com.datastax.bdp.config.DseConfig;
import com.datastax.bdp.gcore.events.EventObserverManager;
import com.datastax.bdp.gcore.time.TimeProvider;
import com.datastax.dse.byos.shade.com.google.inject.Inject;

import java.util.Map;

/**
 * The node's context, the root of the others: its settings are the graph section of the node's
 * settings file.
 */
public class SystemContext extends Context
{
    @Inject
    public SystemContext(TimeProvider timeProvider)
    {
        this(timeProvider, DseConfig.getGraphOptions());
    }

    /**
     * @param settings option values by option name, as in the settings file
     */
    public SystemContext(TimeProvider timeProvider, Map<String, ?> settings)
    {
        super(null, settings, timeProvider, new EventObserverManager());
    }

    @Override
    public String toString()
    {
        return "system";
    }
}
