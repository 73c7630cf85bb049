/*
 * Describes a range by its two bounds, each with its own inclusive flag; for example, start 3
 * inclusive and end 9 exclusive stands for 3 <= x < 9. The bounds are plain Objects, so comparing
 * them is left to whoever reads the interval.
 */
package com.datastax.bdp.graph.impl.query.condition.interval;

/**
 * Values between a start and an end (either may be null for no bound).
 */
public class RangeInterval implements Interval {

    private final Object start;
    private final boolean startInclusive;
    private final Object end;
    private final boolean endInclusive;

    public RangeInterval(Object start, boolean startInclusive, Object end, boolean endInclusive) {
        this.start = start;
        this.startInclusive = startInclusive;
        this.end = end;
        this.endInclusive = endInclusive;
    }

    public Object getStart() {
        return start;
    }

    public Object getEnd() {
        return end;
    }

    public boolean isStartInclusive() {
        return startInclusive;
    }

    public boolean isEndInclusive() {
        return endInclusive;
    }
}
