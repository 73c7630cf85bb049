package com.datastax.bdp.gcore.shareddata;

/**
 * Interface for mutable data in the {@link Data} container; values are cloned on read
 */
public interface Mutable<T> {
    /**
     * Must return a separate instance, because MarshallingCache hands out this clone on every
     * read.
     */
    T clone();
}
