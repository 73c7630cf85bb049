/*
 * Unchecked base for the graph's own errors; each constructor passes its message, cause or both
 * straight to RuntimeException.
 */
package com.datastax.bdp.graph.api.exception;

/**
 * The graph's own failures; unchecked.
 */
public class DsegException extends RuntimeException {
    public DsegException(String msg) {
        super(msg);
    }

    public DsegException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public DsegException(Throwable cause) {
        super(cause);
    }
}
