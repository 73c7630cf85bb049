package com.datastax.bdp.gcore.context;

import com.datastax.bdp.gcore.config.definition.ConfigOption;
import com.datastax.bdp.gcore.events.EventObserverManager;

import java.util.Map;

/**
 * The context of one graph: its own options, then the system's.
 */
public class GraphContext extends Context
{
    private final String name;

    public GraphContext(Context system, String name, Map<ConfigOption<?>, ?> options)
    {
        super(system, byName(options), system.getTimeProvider(), system.getObservers());
        this.name = name;
    }

    /**
     * Opens the context of one transaction of this graph.
     *
     * @param observers where the transaction's events go; the graph's when null
     */
    public TransactionContext openTransactionContext(String groupName, Map<ConfigOption<?>, ?> options, EventObserverManager observers)
    {
        return new TransactionContext(this, groupName, byName(options), observers == null ? getObservers() : observers);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
