/*
 * Unchecked exception that DataGeneratorFactory throws when a generator class cannot be loaded,
 * checked or constructed.
 */
package com.datastax.bdp.hadoop.cfs.stress;

public class DataGeneratorInstantiationException extends RuntimeException {

    public DataGeneratorInstantiationException(String message) {
        super(message);
    }

    public DataGeneratorInstantiationException(String message, Throwable cause) {
        super(message, cause);
    }
}
