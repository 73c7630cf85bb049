package com.datastax.bdp.graph.api.model;

import com.datastax.bdp.graph.api.Named;

import org.apache.tinkerpop.gremlin.structure.Direction;

/**
 * An index of a vertex label's edges of one edge label, by edge properties.
 */
public interface EdgeIndex extends Named {

    EdgeLabel edgeLabel();

    interface Builder {
        Builder byPropertyKey(String propertyKey);

        Builder ifNotExists();

        Builder direction(Direction direction);

        EdgeIndex add();
    }
}
