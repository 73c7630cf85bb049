package com.datastax.bdp.graph.impl.element.relation;

import com.datastax.bdp.graph.impl.DsegTransactionImpl;
import com.datastax.bdp.graph.impl.element.relation.id.local.LocalRelationId;
import com.datastax.bdp.graph.impl.element.vertex.DsegVertexImpl;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.RelationType;

import java.util.Collections;

/**
 * An edge or a vertex property of a transaction: new (added by it) or loaded from the store. A vertex
 * property has no properties of its own; two relations with the same global id are equal.
 */
public abstract class DsegRelationImpl implements DsegRelation {

    protected final RelationType type;
    protected final LocalRelationId localId;
    private final boolean isNew;

    protected DsegRelationImpl(RelationType type, LocalRelationId localId, boolean isNew) {
        this.type = type;
        this.localId = localId;
        this.isNew = isNew;
    }

    public boolean isNew() {
        return isNew;
    }

    protected DsegTransactionImpl tx() {
        return ((DsegVertexImpl) getVertex(0)).tx();
    }

    @Override
    public Iterable<PropertyKeyInternal> getPropertyKeysDirect() {
        return Collections.emptyList();
    }

    @Override
    public LocalRelationId localId() {
        return localId;
    }

    @Override
    public RelationType getType() {
        return type;
    }

    @Override
    public Object getValueDirect(PropertyKeyInternal key) {
        return null;
    }

    public void remove() {
        tx().removeRelation(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DsegRelation && assignedId().equals(((DsegRelation) o).assignedId());
    }

    @Override
    public int hashCode() {
        return assignedId().hashCode();
    }
}
