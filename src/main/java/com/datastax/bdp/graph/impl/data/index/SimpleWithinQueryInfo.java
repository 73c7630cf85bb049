/*
 * Holds one serialized value, three flags describing the bound, and the vertex label and index
 * ids, as an immutable value whose equals and hashCode cover all six fields so it can serve as a
 * cache key.
 */
package com.datastax.bdp.graph.impl.data.index;

import com.bpodgursky.jbool_expressions.Expression;

import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * The parts of an index query with one condition on one value (an equality, or a bound of a
 * range), which key the index cache without the statement text.
 */
public class SimpleWithinQueryInfo {

    /**
     * ByteBuffer equality and hash depend on the bytes between position and limit, so this
     * buffer's position must not move while the object is used as a key.
     */
    private final ByteBuffer serializedValue;
    private final boolean range;
    private final boolean upperBound;
    private final boolean inclusiveBound;
    private final int vertexLabelId;
    private final int indexId;

    public SimpleWithinQueryInfo(ByteBuffer serializedValue, boolean range, boolean upperBound, boolean inclusiveBound,
                                 int vertexLabelId, int indexId) {
        this.serializedValue = serializedValue;
        this.range = range;
        this.upperBound = upperBound;
        this.inclusiveBound = inclusiveBound;
        this.vertexLabelId = vertexLabelId;
        this.indexId = indexId;
    }

    /**
     * Null: conditions are keyed by their statement text.
     */
    public static SimpleWithinQueryInfo extractFromQuery(Expression<?> condition, int vertexLabelId, int indexId) {
        return null;
    }

    public ByteBuffer getSerializedValue() {
        // A duplicate shares the bytes but has its own position and limit, so a caller reading it
        // does not shift this buffer and change equals or hashCode.
        return serializedValue.duplicate();
    }

    public boolean isRange() {
        return range;
    }

    public boolean isUpperBound() {
        return upperBound;
    }

    public boolean isInclusiveBound() {
        return inclusiveBound;
    }

    public int getVertexLabelId() {
        return vertexLabelId;
    }

    public int getIndexId() {
        return indexId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SimpleWithinQueryInfo)) return false;
        SimpleWithinQueryInfo oth = (SimpleWithinQueryInfo) o;
        // The primitive fields are compared before the buffer, so most mismatches end before any
        // byte comparison.
        return range == oth.range && upperBound == oth.upperBound && inclusiveBound == oth.inclusiveBound
                && vertexLabelId == oth.vertexLabelId && indexId == oth.indexId && serializedValue.equals(oth.serializedValue);
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, so equal objects hash alike.
        return Objects.hash(serializedValue, range, upperBound, inclusiveBound, vertexLabelId, indexId);
    }
}
