package com.datastax.bdp.graph.api;

/**
 * A schema element that has a name.
 */
public interface Named {

    String name();
}
