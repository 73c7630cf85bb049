package com.datastax.bdp.gcore.shareddata;

/**
 * Unchecked wrapper that carries a message and the underlying cause.
 */
public class ListenerException extends RuntimeException {
    public ListenerException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
