package com.datastax.bdp.gcore.shareddata;

/**
 * Unchecked: what is asked for can't be served now (e.g. the database is not up yet).
 */
public class UnavailableException extends RuntimeException {
    public UnavailableException(String msg) {
        super(msg);
    }
}
