package com.datastax.bdp.graph.impl;

import com.datastax.bdp.gcore.events.EventObserverManager;

import java.util.Collections;
import java.util.Optional;

import org.apache.tinkerpop.gremlin.structure.util.AbstractThreadLocalTransaction;

/**
 * The graph's transactions, one per thread: the first read or write opens one through the graph's
 * transaction factory; commit persists it, rollback drops it, and both close it.
 */
public class DseGraphTransaction extends AbstractThreadLocalTransaction {

    private final DseGraphImpl graph;
    private final ThreadLocal<DsegTransactionImpl> transaction = new ThreadLocal<>();

    public DseGraphTransaction(DseGraphImpl graph) {
        super(graph);
        this.graph = graph;
    }

    /**
     * The thread's transaction, opened if it has none (unless told otherwise by onReadWrite).
     */
    public DsegTransactionImpl current() {
        readWrite();
        return transaction.get();
    }

    @Override
    protected void doOpen() {
        transaction.set(graph.newTransaction(graph.name(), Collections.emptyMap(), Optional.empty(), Optional.empty(),
                                             new EventObserverManager()));
    }

    @Override
    protected void doCommit() throws TransactionException {
        try {
            transaction.get().commit();
        } finally {
            end();
        }
    }

    @Override
    protected void doRollback() throws TransactionException {
        end();
    }

    @Override
    public boolean isOpen() {
        return transaction.get() != null;
    }

    private void end() throws TransactionException {
        try {
            transaction.get().close();
        } catch (Exception e) {
            throw new TransactionException(e);
        } finally {
            transaction.remove();
        }
    }
}
