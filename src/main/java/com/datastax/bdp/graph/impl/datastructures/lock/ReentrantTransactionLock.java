/*
 * Provides a reentrant transaction lock that waits at most a given duration and reports failure by
 * throwing instead of returning false.
 */
package com.datastax.bdp.graph.impl.datastructures.lock;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class ReentrantTransactionLock extends ReentrantLock implements TransactionLock {

    private static final long serialVersionUID = -1533050153710486569L;

    /**
     * The timeout is converted to nanoseconds; a timed-out wait and an interruption both end in
     * LockFailedException, so a normal return means the lock is held.
     */
    @Override
    public void lock(Duration timeout) {
        boolean success = false;

        try {
            success = super.tryLock(timeout.toNanos(), TimeUnit.NANOSECONDS);

            if(!success) {
                throw new LockFailedException("Possible dead lock detected. Waited for transaction lock without success");
            }
        } catch (InterruptedException e) {
            throw new LockFailedException("Interrupted waiting for lock");
        }
    }


    /**
     * True while any thread holds the lock or waits for it; the answer is a snapshot that may
     * change right after it is read.
     */
    @Override
    public boolean inUse() {
        return super.isLocked() || super.hasQueuedThreads();
    }
}
