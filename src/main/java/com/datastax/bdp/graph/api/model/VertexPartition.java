package com.datastax.bdp.graph.api.model;

import com.datastax.bdp.graph.api.Named;

import org.apache.tinkerpop.gremlin.structure.Direction;

/**
 * A vertex label's edges of one edge label and direction, kept in a table of their own.
 */
public interface VertexPartition extends Named {

    Direction direction();

    int adjacentLabelId();

    interface Builder {
        Builder ifNotExists();

        VertexPartition add();
    }
}
