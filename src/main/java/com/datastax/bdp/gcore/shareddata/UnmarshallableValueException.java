package com.datastax.bdp.gcore.shareddata;

/**
 * Unchecked: a stored value can't be read back as the type asked for.
 */
public class UnmarshallableValueException extends RuntimeException {
    public UnmarshallableValueException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
