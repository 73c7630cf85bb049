package com.datastax.bdp.graph.api;

/**
 * A graph element (vertex, edge or property) with its id.
 */
public interface DsegElement {

    Object id();
}
