/*
 * Adds, to the shared relation-index state, the one property key the index belongs to. That key is
 * held as a PropertyKeyReference owned by the index, so it resolves through the index's schema;
 * removal goes through the owning vertex label.
 */
package com.datastax.bdp.graph.impl.schema;

import com.datastax.bdp.graph.impl.schema.internal.IndexedPropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.PropertyIndexInternal;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.SchemaIdInternal;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

/**
 * An index of a vertex label's multiple property by its meta-property, kept as a view of the
 * label's property table.
 */
public class PropertyIndexImpl extends RelationIndexImpl implements PropertyIndexInternal {

    /**
     * Serialized by Jackson as the managed side of its link to this index.
     */
    @JsonProperty
    @JsonManagedReference
    private PropertyKeyReference propertyKey;

    /**
     * No-arg form for Jackson deserialization.
     */
    public PropertyIndexImpl() {
    }

    public PropertyIndexImpl(VertexLabelImpl vertexLabel, SchemaIdInternal id, String name, PropertyKeyInternal propertyKey,
                             Set<IndexedPropertyKeyInternal> propertyKeys) {
        super(vertexLabel, id, name, propertyKeys);
        this.propertyKey = new PropertyKeyReference(this, propertyKey);
    }

    public PropertyIndexImpl(VertexLabelImpl vertexLabel, PropertyIndexImpl clone) {
        // Copies under another vertex label; a fresh reference is built with this index as parent
        // instead of sharing the clone's.
        super(vertexLabel, clone);
        this.propertyKey = new PropertyKeyReference(this, clone.propertyKey);
    }

    @Override
    public PropertyKeyInternal propertyKey() {
        return propertyKey;
    }

    @Override
    public void remove() {
        // The vertex label does the removal, so the index leaves its owner and not only this
        // object.
        vertexLabel().removeIndex(this);
    }
}
