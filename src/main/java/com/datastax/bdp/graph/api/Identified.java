package com.datastax.bdp.graph.api;

/**
 * Marks a schema element that carries a schema id.
 */
public interface Identified {
}
