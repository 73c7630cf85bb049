/*
 * Models a vertex property as a relation whose type is the property key, with one vertex, a value
 * fixed at construction, and meta-properties held in the inherited map. Its identity is a
 * PropertyIdInternalImpl from the vertex id, key and local UUID, with no in-vertex, so toId gets
 * null in that place.
 */
package com.datastax.bdp.graph.impl.element.relation;

import com.datastax.bdp.graph.api.DsegVertex;
import com.datastax.bdp.graph.api.DsegVertexProperty;
import com.datastax.bdp.graph.impl.element.ElementIdMapper;
import com.datastax.bdp.graph.impl.element.relation.id.external.PropertyIdInternalImpl;
import com.datastax.bdp.graph.impl.element.relation.id.external.RelationId;
import com.datastax.bdp.graph.impl.element.relation.id.local.LocalRelationId;
import com.datastax.bdp.graph.impl.element.vertex.DsegVertexImpl;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyInternal;
import com.datastax.bdp.graph.impl.tinkerpop.ElementHelper;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;

import java.util.Map;

import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;
import org.apache.tinkerpop.gremlin.structure.util.StringFactory;

/**
 * A property of a vertex, its value and its meta-properties.
 */
public class DsegVertexPropertyImpl<V> extends DsegRelationImpl implements DsegVertexProperty<V>, VertexProperty<V> {

    private final DsegVertexImpl vertex;
    /**
     * Final: the value cannot change on this object; only meta-properties change through the
     * parent's map.
     */
    private final V value;

    public DsegVertexPropertyImpl(DsegVertexImpl vertex, PropertyKeyInternal key, LocalRelationId localId, V value, boolean isNew,
                                  Map<PropertyKeyInternal, Object> properties) {
        super(key, localId, isNew, properties);
        this.vertex = vertex;
        this.value = value;
    }

    /**
     * A property has one vertex, at position 0.
     */
    @Override
    public DsegVertex getVertex(int pos) {
        // Position 1, as used for an edge's in-vertex, throws IllegalArgumentException; the
        // parent's tx() asks for position 0 and so reaches this vertex's transaction.
        Preconditions.checkArgument(pos == 0, "A property has only one vertex: %s", pos);
        return vertex;
    }

    @Override
    public RelationId assignedId() {
        return new PropertyIdInternalImpl(vertex.assignedId(), type, localId.asUUID());
    }

    @Override
    public Object id() {
        return ElementHelper.plainId(ElementIdMapper.toId(tx().schema(), vertex.assignedId(), type, localId, null));
    }

    @Override
    public String key() {
        // The key name is the relation type's name, since the type is the property key passed to
        // the constructor.
        return type.name();
    }

    @Override
    public V value() {
        return value;
    }

    @Override
    public boolean isPresent() {
        // True because this object only exists for a property the vertex holds.
        return true;
    }

    @Override
    public Vertex element() {
        return vertex;
    }

    @Override
    public String toString() {
        return StringFactory.propertyString(this);
    }
}
