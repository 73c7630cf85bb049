package com.datastax.bdp.dht;

/**
 * Decides which elements (e.g. token ranges) a routing plan must cover.
 *
 * @param <T> the type of the filtered elements.
 */
public abstract class RefiningFilter<T> {

    /** @return whether the element is kept. */
    public abstract boolean apply(T input);
}
