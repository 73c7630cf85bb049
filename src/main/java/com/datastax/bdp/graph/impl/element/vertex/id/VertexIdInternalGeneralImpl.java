/*
 * Holds a vertex id as the label's schema id plus the id column values. equals, hashCode and
 * toString use the numeric label id and the array contents, not array identity, so two ids built
 * from separate arrays with equal contents compare equal.
 */
package com.datastax.bdp.graph.impl.element.vertex.id;

import com.datastax.bdp.graph.impl.schema.internal.SchemaIdInternal;
import com.datastax.bdp.graph.impl.schema.internal.VertexLabelInternal;

import java.util.Arrays;

/**
 * A vertex id made of the values of the label's id columns, in the order of those columns.
 */
public class VertexIdInternalGeneralImpl implements VertexIdInternal {

    private final SchemaIdInternal vertexLabelId;
    private final Object[] subIds;

    public VertexIdInternalGeneralImpl(VertexLabelInternal vertexLabel, Object[] subIds) {
        this.vertexLabelId = vertexLabel.id();
        this.subIds = subIds;
    }

    @Override
    public SchemaIdInternal getVertexLabelId() {
        return vertexLabelId;
    }

    @Override
    public Object[] getSubIds() {
        return subIds;
    }

    @Override
    public boolean isTemporary() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof VertexIdInternal)) return false;
        VertexIdInternal oth = (VertexIdInternal) o;
        return vertexLabelId.getId() == oth.getVertexLabelId().getId() && Arrays.equals(getSubIds(), oth.getSubIds());
    }

    @Override
    public int hashCode() {
        // Consistent with equals within this class: label id 2 with sub-ids [5, 7] hashes to 62 +
        // Arrays.hashCode([5, 7]), whichever array holds them.
        return 31 * vertexLabelId.getId() + Arrays.hashCode(getSubIds());
    }

    @Override
    public String toString() {
        return vertexLabelId.getId() + ":" + Arrays.toString(getSubIds());
    }
}
