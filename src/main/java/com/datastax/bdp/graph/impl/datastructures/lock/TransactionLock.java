package com.datastax.bdp.graph.impl.datastructures.lock;

import java.time.Duration;

/**
 * The lock of a transaction, waited for at most a given time.
 */
public interface TransactionLock {

    void lock(Duration timeout);

    boolean inUse();
}
