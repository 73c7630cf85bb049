/*
 * Unchecked graph exception for a query that cannot be run; it carries a message and an optional
 * cause.
 */
package com.datastax.bdp.graph.impl.query;

import com.datastax.bdp.graph.api.exception.DsegException;

import javax.annotation.Nullable;

public class InvalidQueryException extends DsegException {

    public InvalidQueryException(String msg, @Nullable Throwable e) {
        super(msg,e);
    }
}
