package com.datastax.bdp.graph.api.exception;

/**
 * Data that does not fit the graph's schema, such as an unknown label or key.
 */
public class SchemaViolationException extends DsegException {

    public SchemaViolationException(String msg, Object... args) {
        super(String.format(msg, args));
    }
}
