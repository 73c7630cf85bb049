package com.datastax.bdp.gcore.util;

/**
 * A list that does not change: its size and elements by index, in order.
 */
public interface FixedList<T> extends Iterable<T>
{
    int size();

    T get(int index);
}
