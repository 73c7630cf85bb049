/*
 * Models one partition of a vertex label, keyed by an edge label and a direction, with a table
 * name generated from both. The parent is the owning vertex label; vertexLabel, adjacentLabelId,
 * remove and the name generation all read it.
 */
package com.datastax.bdp.graph.impl.schema;

import com.datastax.bdp.graph.api.Named;
import com.datastax.bdp.graph.impl.schema.internal.EdgeLabelInternal;
import com.datastax.bdp.graph.impl.schema.internal.SchemaElementInternal;
import com.datastax.bdp.graph.impl.schema.internal.SchemaIdInternal;
import com.datastax.bdp.graph.impl.schema.internal.VertexLabelInternal;
import com.datastax.dse.byos.shade.com.google.common.base.MoreObjects;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.apache.tinkerpop.gremlin.structure.Direction;

/**
 * parentId, which toString prints, is skipped when JSON is read.
 */
@JsonIgnoreProperties({"parentId"})
public final class VertexPartitionImpl extends AbstractSchemaElement
    implements VertexPartitionInternal {

    @JsonProperty
    @JsonManagedReference
    private EdgeLabelReference label;

    @JsonProperty
    private Direction direction;

    @JsonProperty
    private String name;

    VertexPartitionImpl() {
    }

    // super must run first so that parent() is set, and label must be assigned before
    // makeTableName, which reads both.
    VertexPartitionImpl(SchemaElementInternal parent, SchemaIdInternal id, EdgeLabelInternal label,
        Direction direction) {
        super(parent, id);
        this.label = new EdgeLabelReference(this, label);
        this.direction = direction;
        this.name = makeTableName();
    }

    // Copies a partition under a new vertex label: the edge label is wrapped again with this as
    // parent, while name is copied, not rebuilt from the new parent's name.
    public VertexPartitionImpl(VertexLabelImpl vertexLabel, VertexPartitionImpl clone) {
        super(vertexLabel, clone);
        this.label = new EdgeLabelReference(this, clone.label);
        this.direction = clone.direction;
        this.name = clone.name;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public VertexLabelInternal vertexLabel() {
        return (VertexLabelInternal) parent();
    }

    @Override
    public EdgeLabelInternal edgeLabel() {
        return label;
    }

    @Override
    public void remove() {
        ((VertexLabelInternal) parent()).removePartition(this);
    }

    // With a standard id the partition name is used as it is; otherwise the adjacent label's name
    // is prefixed, e.g. "user" and "pvt_person_knows_out" give "user_pvt_person_knows_out".
    @Override
    public String tableName(VertexLabelInternal adjacentLabel) {
        return adjacentLabel.hasStandardId() ? name() : (adjacentLabel.name() + "_" + name());
    }

    @Override
    public Direction direction() {
        return direction;
    }

    @Override
    public int adjacentLabelId() {
        return parent().id().getId();
    }

    // A query direction of BOTH matches a stored partition of any direction with the same edge
    // label; OUT or IN must equal the stored direction.
    @Override
    public boolean matches(EdgeLabelInternal edgeLabel, Direction direction) {
        return Objects.equals(label, edgeLabel) &&
            (Objects.equals(this.direction, direction) || (direction == Direction.BOTH));
    }

    // E.g. parent "person", edge label "knows" and Direction.OUT give "pvt_person_knows_out"; the
    // parent must implement Named.
    private String makeTableName() {
        return String.format("pvt_%s_%s_%s",
            ((Named) parent()).name(),
            label.name(),
            direction.toString().toLowerCase());
    }

    // Equality uses the edge label and direction only, so partitions of different vertex labels
    // with the same pair compare equal.
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof VertexPartitionImpl))
            return false;
        VertexPartitionImpl that = (VertexPartitionImpl) o;
        return Objects.equals(label, that.label) && Objects.equals(direction, that.direction);
    }

    @Override
    public int hashCode() {
        return Objects.hash(label, direction);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(VertexPartitionImpl.this)
            .add("label", label)
            .add("direction", direction)
            .add("name", name)
            .add("parentId", parent().id().getId())
            .toString();
    }
}
