package com.datastax.bdp.gcore.context;

import com.datastax.bdp.gcore.context.identifiers.TransactionIdentifier;
import com.datastax.bdp.gcore.events.EventObserverManager;

import java.util.Map;

/**
 * The context of one transaction: the options it was opened with, then its graph's. Closing it drops
 * what was registered under it.
 */
public class TransactionContext extends Context implements AutoCloseable
{
    private final TransactionIdentifier transactionIdentifier;

    TransactionContext(GraphContext graph, String groupName, Map<String, ?> settings, EventObserverManager observers)
    {
        super(graph, settings, graph.getTimeProvider(), observers);
        this.transactionIdentifier = TransactionIdentifier.generate(groupName, graph.getTimeProvider());
    }

    public TransactionIdentifier getTransactionIdentifier()
    {
        return transactionIdentifier;
    }

    @Override
    public void close()
    {
        states.clear();
    }

    @Override
    public String toString()
    {
        return getParent() + "/" + transactionIdentifier;
    }
}
