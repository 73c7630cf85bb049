/*
 * Unchecked exception carrying a message and its underlying cause.
 */
package com.datastax.bdp.gcore.shareddata;

public class CommitException extends RuntimeException {
    public CommitException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
