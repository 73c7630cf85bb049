/*
 * Restricts a key to a collection of discrete values, which the constructor stores and the getter
 * returns.
 */
package com.datastax.bdp.graph.impl.query.condition.interval;

import java.util.Collection;

/**
 * A set of single values.
 */
public class PointInterval implements Interval {

    private final Collection<?> points;

    public PointInterval(Collection<?> points) {
        this.points = points;
    }

    public Collection<?> getPoints() {
        return points;
    }
}
