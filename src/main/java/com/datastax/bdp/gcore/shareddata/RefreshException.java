/*
 * Unchecked exception carrying a message and its underlying cause.
 */
package com.datastax.bdp.gcore.shareddata;

public class RefreshException extends RuntimeException {
    public RefreshException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
