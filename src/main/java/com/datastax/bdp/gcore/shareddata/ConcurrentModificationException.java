/*
 * Unchecked exception carrying a message and its underlying cause.
 */
package com.datastax.bdp.gcore.shareddata;

public class ConcurrentModificationException extends RuntimeException {
    public ConcurrentModificationException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
