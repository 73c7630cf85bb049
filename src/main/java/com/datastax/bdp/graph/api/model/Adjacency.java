package com.datastax.bdp.graph.api.model;

import org.apache.tinkerpop.gremlin.structure.Direction;

/**
 * A connection of a vertex label through an edge label, in one direction, to another vertex label.
 */
public interface Adjacency {

    EdgeLabel edgeLabel();

    VertexLabel otherLabel();

    Direction direction();
}
