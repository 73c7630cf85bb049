package com.datastax.bdp.graph.api.model;

/**
 * A property key that is part of a vertex label's id.
 */
public interface IdPropertyKey extends PropertyKey {

    enum Type {
        Routing, Partition, Clustering
    }

    Type getType();
}
