package com.datastax.bdp.graph.impl.tinkerpop;

import org.apache.tinkerpop.gremlin.structure.Direction;

/**
 * Helpers over TinkerPop types.
 */
public final class TPHelper {

    private static final Direction[] BOTH = {Direction.OUT, Direction.IN};

    private TPHelper() {
    }

    /**
     * The single directions that a direction covers: OUT and IN for BOTH, else the direction itself.
     */
    public static Direction[] proper(Direction direction) {
        return direction == Direction.BOTH ? BOTH.clone() : new Direction[]{direction};
    }

    /**
     * Whether the first direction covers the second: BOTH covers all, else only the same one.
     */
    public static boolean subsumes(Direction first, Direction second) {
        return first == Direction.BOTH || first == second;
    }
}
