/*
 * Identifies a property by its out-vertex id, relation type and local UUID, with equals and
 * hashCode over the same three parts.
 */
package com.datastax.bdp.graph.impl.element.relation.id.external;

import com.datastax.bdp.graph.impl.element.vertex.id.VertexIdInternal;
import com.datastax.bdp.graph.impl.schema.internal.RelationType;

import java.util.Objects;
import java.util.UUID;

/**
 * The id of a property: its vertex, its key and its local id.
 */
public class PropertyIdInternalImpl implements RelationId {

    private final VertexIdInternal outVertexId;
    private final RelationType type;
    private final UUID localId;

    public PropertyIdInternalImpl(VertexIdInternal outVertexId, RelationType type, UUID localId) {
        this.outVertexId = outVertexId;
        this.type = type;
        this.localId = localId;
    }

    @Override
    public VertexIdInternal getOutVertexId() {
        return outVertexId;
    }

    @Override
    public UUID getLocalId() {
        return localId;
    }

    public RelationType getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class check keeps a property id from equaling an EdgeIdInternalImpl with the
        // same first three fields, and the reverse.
        if (o == null || getClass() != o.getClass()) return false;
        PropertyIdInternalImpl oth = (PropertyIdInternalImpl) o;
        // Types are compared by their numeric schema id, so two RelationType objects with the same
        // id match; Objects.equals lets localId be null on both sides.
        return outVertexId.equals(oth.outVertexId) && type.id().getId() == oth.type.id().getId()
                && Objects.equals(localId, oth.localId);
    }

    @Override
    public int hashCode() {
        // Hashes the numeric type id, not the type object, to agree with equals.
        return Objects.hash(outVertexId, type.id().getId(), localId);
    }
}
