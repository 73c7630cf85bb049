/*
 * Unchecked exception signalling that a transaction lock could not be acquired.
 */
package com.datastax.bdp.graph.impl.datastructures.lock;

public class LockFailedException extends RuntimeException {
    public LockFailedException(String message) {
        super(message);
    }
}
