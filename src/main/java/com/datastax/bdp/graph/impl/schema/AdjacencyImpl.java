/*
 * Records a parent vertex label's link to another label through an edge label in one direction.
 * Both labels are held as reference objects owned by this adjacency. A new adjacency passes a null
 * id to the base and is marked new, while a clone copies the source's id and flags. Because equals
 * and hashCode use only the edge label, direction and other label, the parent label plays no part.
 */
package com.datastax.bdp.graph.impl.schema;

import com.datastax.bdp.graph.impl.schema.internal.AdjacencyInternal;
import com.datastax.bdp.graph.impl.schema.internal.EdgeLabelInternal;
import com.datastax.bdp.graph.impl.schema.internal.SchemaIdInternal;
import com.datastax.bdp.graph.impl.schema.internal.VertexLabelInternal;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.apache.tinkerpop.gremlin.structure.Direction;

/**
 * A vertex label's connection through an edge label, in one direction, to another vertex label. It
 * has no id of its own and compares by those three.
 */
public class AdjacencyImpl extends AbstractSchemaElement implements AdjacencyInternal {

    @JsonProperty
    @JsonManagedReference
    private EdgeLabelReference edgeLabel;

    @JsonProperty
    private Direction direction;

    @JsonProperty
    @JsonManagedReference
    private VertexLabelReference otherLabel;

    AdjacencyImpl() {
    }

    public AdjacencyImpl(VertexLabelImpl vertexLabel, EdgeLabelInternal edgeLabel, Direction direction, VertexLabelInternal otherLabel) {
        // The cast selects the id constructor of the base; a bare null would be ambiguous with the
        // clone constructor.
        super(vertexLabel, (SchemaIdInternal) null);
        this.edgeLabel = new EdgeLabelReference(this, edgeLabel);
        this.direction = direction;
        this.otherLabel = new VertexLabelReference(this, otherLabel);
        // Marked new so it counts as added until reset clears the flags.
        setNew();
    }

    public AdjacencyImpl(VertexLabelImpl vertexLabel, AdjacencyImpl clone) {
        super(vertexLabel, clone);
        // Fresh reference objects owned by this adjacency are built from the clone's, so the two
        // never share a reference object.
        this.edgeLabel = new EdgeLabelReference(this, clone.edgeLabel);
        this.direction = clone.direction;
        this.otherLabel = new VertexLabelReference(this, clone.otherLabel);
    }

    @Override
    public EdgeLabelInternal edgeLabel() {
        return edgeLabel;
    }

    @Override
    public VertexLabelInternal otherLabel() {
        return otherLabel;
    }

    @Override
    public Direction direction() {
        return direction;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AdjacencyImpl))
            return false;
        AdjacencyImpl that = (AdjacencyImpl) o;
        // Adjacencies on different parent labels with the same three parts compare equal.
        return Objects.equals(edgeLabel, that.edgeLabel) && direction == that.direction
                && Objects.equals(otherLabel, that.otherLabel);
    }

    @Override
    public int hashCode() {
        return Objects.hash(edgeLabel, direction, otherLabel);
    }

    @Override
    public String toString() {
        // Example: edge label knows, direction OUT and other label person print as
        // knows-OUT-person.
        return edgeLabel.name() + "-" + direction + "-" + otherLabel.name();
    }
}
