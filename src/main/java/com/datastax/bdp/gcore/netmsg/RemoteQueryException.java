/*
 * Exception for failures of remote queries, built from a message, a cause, or both, and passed on
 * unchanged to DsegException.
 */
package com.datastax.bdp.gcore.netmsg;

import com.datastax.bdp.graph.api.exception.DsegException;

public class RemoteQueryException extends DsegException {
    public RemoteQueryException(String msg) {
        super(msg);
    }

    public RemoteQueryException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public RemoteQueryException(Throwable cause) {
        super(cause);
    }
}
