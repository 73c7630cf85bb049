/*
 * Defines an index on a vertex label that applies to one edge label in one direction, on top of
 * the vertex label, id, name and property keys kept by RelationIndexImpl. The edge label is held
 * through an EdgeLabelReference whose parent is this index. The reference's only own serialized
 * field is the label's name, and it looks up the real label from the schema when first used.
 * Removing the index only detaches it from its vertex label.
 */
package com.datastax.bdp.graph.impl.schema;

import com.datastax.bdp.graph.api.model.EdgeIndex;
import com.datastax.bdp.graph.impl.schema.internal.EdgeIndexInternal;
import com.datastax.bdp.graph.impl.schema.internal.EdgeLabelInternal;
import com.datastax.bdp.graph.impl.schema.internal.IndexedPropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.SchemaIdInternal;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

import org.apache.tinkerpop.gremlin.structure.Direction;

public class EdgeIndexImpl extends RelationIndexImpl implements EdgeIndexInternal, EdgeIndex {

    /**
     * Held as a reference rather than as the label itself, so the label is resolved by name on
     * first use instead of being serialized in full.
     */
    @JsonProperty
    @JsonManagedReference
    private EdgeLabelReference edgeLabel;

    @JsonProperty
    private Direction direction;

    public EdgeIndexImpl() {
    }

    public EdgeIndexImpl(VertexLabelImpl vertexLabel,
                         SchemaIdInternal id,
                         String name,
                         EdgeLabelInternal edgeLabel,
                         Direction direction,
                         Set<IndexedPropertyKeyInternal> properties) {
        super(vertexLabel, id, name, properties);
        this.edgeLabel = new EdgeLabelReference(this, edgeLabel);
        this.direction = direction;
    }

    /**
     * Builds a new reference whose parent is this copy, so the copy does not share the source's
     * reference object; clone.edgeLabel() returns the source's reference, and only its id and name
     * are reused.
     */
    public EdgeIndexImpl(VertexLabelImpl vertexLabel, EdgeIndexImpl clone) {
        super(vertexLabel, clone);
        this.edgeLabel = new EdgeLabelReference(this, clone.edgeLabel());
        this.direction = clone.direction();
    }

    @Override
    public EdgeLabelInternal edgeLabel() {
        return edgeLabel;
    }

    @Override
    public Direction direction() {
        return direction;
    }

    @Override
    public void remove() {
        // Only the vertex label drops this index; the edge label it points to stays in the schema.
        vertexLabel().removeIndex(this);
    }
}
