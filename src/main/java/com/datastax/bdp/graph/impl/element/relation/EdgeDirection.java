/*
 * Maps position 0 to OUT and 1 to IN, the order used by getVertex; any other position, e.g. 2 or
 * -1, throws IllegalArgumentException.
 */
package com.datastax.bdp.graph.impl.element.relation;

import org.apache.tinkerpop.gremlin.structure.Direction;

/**
 * Edge ends by position: 0 is the out-vertex, 1 the in-vertex.
 */
public final class EdgeDirection {

    private EdgeDirection() {
    }

    public static Direction fromPosition(int pos) {
        switch (pos) {
            case 0:
                return Direction.OUT;
            case 1:
                return Direction.IN;
            default:
                throw new IllegalArgumentException("Invalid position: " + pos);
        }
    }
}
