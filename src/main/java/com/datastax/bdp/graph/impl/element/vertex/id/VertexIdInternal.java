package com.datastax.bdp.graph.impl.element.vertex.id;

import com.datastax.bdp.graph.api.id.ElementIdInternal;
import com.datastax.bdp.graph.impl.schema.internal.SchemaIdInternal;
import com.datastax.bdp.graph.impl.schema.internal.VertexLabelInternal;

/**
 * A vertex id: the vertex label's schema id and the values of the label's id columns.
 */
public interface VertexIdInternal extends ElementIdInternal {

    SchemaIdInternal getVertexLabelId();

    Object[] getSubIds();

    boolean isTemporary();

    /**
     * A standard id (community id, member id) for a label with the standard id, else a general id.
     */
    static VertexIdInternal of(VertexLabelInternal vertexLabel, Object[] subIds) {
        if (vertexLabel.hasStandardId()) {
            return new VertexIdInternalStandardImpl(vertexLabel, ((Number) subIds[0]).intValue(), ((Number) subIds[1]).longValue());
        }
        return new VertexIdInternalGeneralImpl(vertexLabel, subIds);
    }
}
