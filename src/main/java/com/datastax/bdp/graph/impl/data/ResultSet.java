package com.datastax.bdp.graph.impl.data;

/**
 * The results of a store query.
 */
public interface ResultSet<T> extends Iterable<T> {

    int size();

    default boolean isEmpty() {
        return size() == 0;
    }
}
