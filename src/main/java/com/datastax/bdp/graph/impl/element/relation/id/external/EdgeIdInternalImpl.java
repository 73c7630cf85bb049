/*
 * Extends a property id with the in-vertex id, so an edge id is the out-vertex, edge label, local
 * UUID and in-vertex.
 */
package com.datastax.bdp.graph.impl.element.relation.id.external;

import com.datastax.bdp.graph.impl.element.vertex.id.VertexIdInternal;
import com.datastax.bdp.graph.impl.schema.internal.EdgeLabelInternal;

import java.util.UUID;

/**
 * The id of an edge: its out-vertex, its label, its local id and its in-vertex.
 */
public class EdgeIdInternalImpl extends PropertyIdInternalImpl {

    private final VertexIdInternal inVertexId;

    public EdgeIdInternalImpl(VertexIdInternal outVertexId, EdgeLabelInternal edgeLabel, UUID localId, VertexIdInternal inVertexId) {
        super(outVertexId, edgeLabel, localId);
        this.inVertexId = inVertexId;
    }

    public VertexIdInternal getInVertexId() {
        return inVertexId;
    }

    @Override
    public boolean equals(Object o) {
        // The parent's equals rejects objects of another class first, so the cast only runs on
        // another edge id; an edge id never equals a plain property id.
        return super.equals(o) && inVertexId.equals(((EdgeIdInternalImpl) o).inVertexId);
    }

    @Override
    public int hashCode() {
        // Combines the parent hash with the in-vertex hash as 31 * parent + in.
        return 31 * super.hashCode() + inVertexId.hashCode();
    }
}
