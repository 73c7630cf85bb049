package com.datastax.bdp.graph.api.model;

/**
 * A property key as an index holds it, with its index option.
 */
public interface IndexedPropertyKey extends PropertyKey {

    VertexIndex.IndexOption getIndexOption();
}
