/*
 * Holds one adjacency list entry, built either by decoding a stored row or by copying an in-memory
 * relation. An entry is an edge, with a direction and the id of the vertex at its other end, or a
 * vertex property, with a value and direction OUT; the field that does not apply stays null. Both
 * row branches first resolve the relation type and id, then fill the nested properties through
 * extractProperties. Relation-built entries copy the values of the chosen keys and may carry a
 * TTL. The getters for direction, other vertex id and value reject entries of the wrong category.
 */
package com.datastax.bdp.graph.impl.data.adjacency;

import com.datastax.bdp.gcore.datastore.Column;
import com.datastax.bdp.gcore.datastore.Row;
import com.datastax.bdp.graph.api.DsegVertexProperty;
import com.datastax.bdp.graph.api.exception.SchemaViolationException;
import com.datastax.bdp.graph.api.model.Cardinality;
import com.datastax.bdp.graph.impl.data.QueryUtils;
import com.datastax.bdp.graph.impl.element.relation.DsegRelation;
import com.datastax.bdp.graph.impl.element.relation.EdgeDirection;
import com.datastax.bdp.graph.impl.element.relation.id.local.LocalRelationId;
import com.datastax.bdp.graph.impl.element.relation.id.local.LocalRelationIdStandardImpl;
import com.datastax.bdp.graph.impl.element.relation.id.local.LocalSinglePropertyIdImpl;
import com.datastax.bdp.graph.impl.element.vertex.id.VertexIdInternal;
import com.datastax.bdp.graph.impl.schema.ColumnContainer;
import com.datastax.bdp.graph.impl.schema.ColumnDefinitions;
import com.datastax.bdp.graph.impl.schema.SchemaIdImpl;
import com.datastax.bdp.graph.impl.schema.internal.EdgeLabelInternal;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.RelationType;
import com.datastax.bdp.graph.impl.schema.internal.SchemaIdInternal;
import com.datastax.bdp.graph.impl.schema.internal.SchemaInternal;
import com.datastax.bdp.graph.impl.schema.internal.VertexLabelInternal;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.tinkerpop.gremlin.structure.Direction;

public final class AdjacencyListEntryImpl implements AdjacencyListEntry {

    private final LocalRelationId relationId;
    private final RelationType.Category relationTypeCategory;
    private final RelationType relationType;
    private final Direction direction;
    private final Object propertyValue;
    private final VertexIdInternal adjacentVertexId;
    /**
     * Every constructor replaces this empty default, the row constructor through
     * extractProperties.
     */
    protected Map<PropertyKeyInternal, Object> properties = Collections.EMPTY_MAP;
    /**
     * Ends true only for entries built with an explicit restrictTo list; the two relation
     * constructors without one reset it to false after delegating, and the row constructor leaves
     * it false.
     */
    private boolean isPartial = false;
    /**
     * Null for row-built entries and whenever no TTL is passed.
     */
    @Nullable private Duration ttl;

    /**
     * Decodes one stored row for the given vertex label; the category picks the edge branch or the
     * property branch, and any id the schema cannot resolve raises SchemaViolationException.
     */
    public AdjacencyListEntryImpl(final VertexLabelInternal vertexLabel,
                                  final RelationType.Category relationTypeCategory,
                                  final Row row) {
        this.relationTypeCategory = relationTypeCategory;
        final SchemaInternal schema = vertexLabel.schema();

        if (relationTypeCategory == RelationType.Category.EdgeLabel) {
            // One int holds both the direction and the edge label id, and QueryUtils splits it
            // into the two.
            final int compressedEdgeLabelId = row.get(ColumnDefinitions.EDGE_LABEL_ID);
            this.direction = QueryUtils.getDirection(compressedEdgeLabelId);
            final SchemaIdInternal relationTypeId = new SchemaIdImpl(QueryUtils.getEdgeLabelId(compressedEdgeLabelId));
            this.relationType = schema.edgeLabel(relationTypeId);
            if (relationType == null) {
                throw new SchemaViolationException("Unknown edge label '%s'", relationTypeId);
            }

            final EdgeLabelInternal edgeLabel = (EdgeLabelInternal) relationType;
            // Single-cardinality edges keep their id in SIMPLE_EDGE_ID, all others in EDGE_ID.
            if (edgeLabel.cardinality() == Cardinality.Single) {
                this.relationId = new LocalRelationIdStandardImpl(row.get(ColumnDefinitions.SIMPLE_EDGE_ID));
            } else {
                this.relationId = new LocalRelationIdStandardImpl(row.get(ColumnDefinitions.EDGE_ID));
            }

            final int adjacentLabelId = row.get(ColumnDefinitions.ADJACENT_LABEL_ID);
            // The other end is resolved against its own label, which may differ from vertexLabel,
            // because getVertexId decodes the id bytes using that label.
            final VertexLabelInternal adjacentVertexLabel = schema.vertexLabel(new SchemaIdImpl(adjacentLabelId));
            if (adjacentVertexLabel == null) {
                throw new SchemaViolationException("Unknown adjacent vertex label '%s'", adjacentLabelId);
            }
            final ByteBuffer adjacentVertexIdData = ByteBuffer.wrap(row.get(ColumnDefinitions.ADJACENT_VERTEX_ID));
            this.adjacentVertexId = QueryUtils.getVertexId(adjacentVertexLabel, adjacentVertexIdData);

            this.propertyValue = null;

            // Edge properties are matched against the edge label's own keys.
            extractProperties(row, vertexLabel, edgeLabel);

        } else {
            final SchemaIdInternal relationTypeId = new SchemaIdImpl(row.get(ColumnDefinitions.PROPERTY_KEY_ID));
            // The vertex-exists row is an implicit key's, which the label does not list.
            final PropertyKeyInternal labelKey = vertexLabel.propertyKey(relationTypeId);
            this.relationType = labelKey != null ? labelKey : schema.implicits().byId(relationTypeId);
            if (relationType == null) {
                throw new SchemaViolationException("Unknown property key [%s]", relationTypeId);
            }

            final PropertyKeyInternal propertyKey = (PropertyKeyInternal) relationType;
            // A single-cardinality property has one id derived from its key, so the stored
            // PROPERTY_ID must equal it; checkState throws IllegalStateException otherwise.
            if (propertyKey.cardinality() == Cardinality.Single) {
                this.relationId = new LocalSinglePropertyIdImpl(propertyKey.id());
                Preconditions.checkState(this.relationId.asUUID().equals(row.get(ColumnDefinitions.PROPERTY_ID)));
            } else {
                this.relationId = new LocalRelationIdStandardImpl(row.get(ColumnDefinitions.PROPERTY_ID));
            }

            // Properties count as outgoing and have no adjacent vertex; getOtherVertexId rejects
            // calls on them.
            this.direction = Direction.OUT;
            // The value sits in the key's own column of the row.
            this.propertyValue = row.get(propertyKey.getVertexColumn());
            this.adjacentVertexId = null;

            extractProperties(row, vertexLabel, propertyKey);
        }
    }

    /**
     * Copies every property key of the relation, so the entry is marked complete.
     */
    public AdjacencyListEntryImpl(final DsegRelation relation, final int pos) {
        this(relation, relation.getPropertyKeysDirect(), pos, null);
        isPartial = false;
    }

    public AdjacencyListEntryImpl(final DsegRelation relation, final int pos, Duration ttl) {
        this(relation, relation.getPropertyKeysDirect(), pos, ttl);
        isPartial = false;
    }

    /**
     * Copies only the keys in restrictTo, so the entry stays partial.
     */
    public AdjacencyListEntryImpl(final DsegRelation relation, final Iterable<PropertyKeyInternal> restrictTo,
                                  final int pos) {
        this(relation, restrictTo, pos, null);
    }

    public AdjacencyListEntryImpl(final DsegRelation relation, final Iterable<PropertyKeyInternal> restrictTo,
                                  final int pos, Duration ttl) {
        // pos is this vertex's position on the relation; for an edge, the other vertex is taken
        // from position 1 when pos is 0 and from position 0 for any other pos, and the direction
        // comes from EdgeDirection.fromPosition.
        this.relationId = relation.localId();
        this.relationTypeCategory = relation.getType().category();
        this.relationType = relation.getType();

        if (relationTypeCategory.isPropertyKey()) {
            this.propertyValue = (((DsegVertexProperty<?>) relation).value());
            this.direction = Direction.OUT;
            this.adjacentVertexId = null;

        } else {
            this.adjacentVertexId = relation.getVertex(pos == 0 ? 1 : 0).assignedId();
            this.direction = EdgeDirection.fromPosition(pos);
            this.propertyValue = null;
        }

        // Each key in restrictTo gets an entry, so numProperties equals the number of distinct
        // keys given.
        this.properties = new HashMap<>();
        for (PropertyKeyInternal pKey : restrictTo) {
            this.properties.put(pKey, relation.getValueDirect(pKey));
        }
        isPartial = true;
        this.ttl = ttl;
    }

    private String findUnaccountedColumn(final Row row,
                                         final VertexLabelInternal vertexLabel,
                                         final RelationType relationType) {
        final ColumnContainer standardColumns = relationType.category().isPropertyKey() ?
                ColumnDefinitions.VERTEX_STANDARD_COLUMNS :
                ColumnDefinitions.EDGE_STANDARD_COLUMNS;
        final Column propertyColumn = relationType.category().isPropertyKey() ?
                ((PropertyKeyInternal) relationType).getVertexColumn() : null;

        for (final String columnName : row.columns()) {
            boolean found = false;
            if (ColumnDefinitions.isRelationProperty(columnName)) {
                found = true;
            }

            for (Column c : standardColumns) {
                if (c.name().equals(columnName)) {
                    found = true;
                }
            }

            if (propertyColumn != null && propertyColumn.name().equals(columnName)) {
                found = true;
            }


            for (Column c : vertexLabel.idColumns()) {
                if (c.name().equals(columnName)) {
                    found = true;
                }
            }

            if (!found) {
                return columnName;
            }

        }
        return null;
    }


    /**
     * Reads every column that isRelationProperty marks, strips it to the bare key name, looks that
     * key up on relationType and stores the value read from the key's relation column; an unknown
     * key raises SchemaViolationException, and all other columns are ignored.
     */
    protected void extractProperties(final Row row, final VertexLabelInternal vertexLabel,
                                     final RelationType relationType) {
        // Starts a fresh map, so any properties held before are replaced.
        this.properties = new HashMap<>(5);

        for (final String columnName : row.columns()) {
            if (ColumnDefinitions.isRelationProperty(columnName)) {
                final String strippedColumnName = ColumnDefinitions.nameFromRelationProperty(columnName);
                final PropertyKeyInternal metaPropKey = relationType.propertyKey(strippedColumnName);
                if (metaPropKey == null) {
                    throw new SchemaViolationException("Unknown property key [%s] " +
                                                               "schema may be out of date for relation type [%s]",
                                                       columnName,
                                                       relationType);
                }
                this.properties.put(metaPropKey, row.get(metaPropKey.getRelationColumn()));
            }
        }
    }

    @Override
    public RelationType getRelationType() {
        return relationType;
    }

    @Override
    public Direction getDirection() {
        // checkArgument throws IllegalArgumentException for property entries, whose direction is
        // always OUT.
        Preconditions.checkArgument(relationTypeCategory == RelationType.Category.EdgeLabel,
                                    "Direction is only supported on edge labels");
        return direction;
    }

    @Override
    public VertexIdInternal getOtherVertexId() {
        Preconditions.checkArgument(relationTypeCategory == RelationType.Category.EdgeLabel,
                                    "Adjacent vertex id is only supported on edge labels");
        return adjacentVertexId;
    }

    @Override
    public Object getPropertyValue() {
        // Only property key entries carry a value; edge entries hold null here.
        Preconditions.checkArgument(relationTypeCategory == RelationType.Category.PropertyKey,
                                    "Value is only supported on property keys");
        return propertyValue;
    }

    @Override
    public LocalRelationId getRelationId() {
        return relationId;
    }

    @Override
    public boolean hasProperties() {
        return !properties.isEmpty();
    }

    @Override
    public int numProperties() {
        return properties.size();
    }

    @Override
    public <O> O getProperty(final PropertyKeyInternal propertyKey) {
        // The cast is unchecked: the caller picks O, and a wrong type fails with
        // ClassCastException where the result is assigned.
        return (O) properties.get(propertyKey);
    }

    @Override
    public Map<PropertyKeyInternal, Object> getProperties() {
        // Returns the entry's own map, not a copy.
        return properties;
    }

    @Override
    public boolean isPartialEntry() {
        return isPartial;
    }

    @Override
    public Duration getTTL() {
        return ttl;
    }
}
