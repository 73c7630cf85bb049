package com.datastax.bdp.graph.api.model;

/**
 * How many values a property key or edge label may have per element.
 */
public enum Cardinality {
    Single, Multiple
}
