package com.datastax.bdp.graph.api;

/**
 * A vertex property and its value.
 */
public interface DsegVertexProperty<V> extends DsegElement {

    V value();
}
