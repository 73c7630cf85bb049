/*
 * Stands in for a vertex label inside another schema element, keeping only the label's name for
 * serialization and finding the real label in the schema on first use. Every VertexLabelInternal
 * operation except name() first calls target(), which looks the label up by name through schema()
 * and caches it, then forwards the call with its arguments unchanged. Reads and changes therefore
 * act on the label the schema holds, not on this object. Forwarded calls depend on schema()
 * returning a schema that has a label under the stored name.
 */
package com.datastax.bdp.graph.impl.schema;

import com.datastax.bdp.gcore.datastore.ValueTypeInternal;
import com.datastax.bdp.graph.api.model.Cardinality;
import com.datastax.bdp.graph.api.model.EdgeIndex;
import com.datastax.bdp.graph.api.model.PropertyIndex;
import com.datastax.bdp.graph.api.model.VertexIndex;
import com.datastax.bdp.graph.api.model.VertexPartition;
import com.datastax.bdp.graph.impl.schema.internal.AdjacencyInternal;
import com.datastax.bdp.graph.impl.schema.internal.EdgeIndexInternal;
import com.datastax.bdp.graph.impl.schema.internal.EdgeLabelInternal;
import com.datastax.bdp.graph.impl.schema.internal.IdPropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.PropertyIndexInternal;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.RelationType;
import com.datastax.bdp.graph.impl.schema.internal.SchemaElementInternal;
import com.datastax.bdp.graph.impl.schema.internal.SchemaIdInternal;
import com.datastax.bdp.graph.impl.schema.internal.VertexIndexInternal;
import com.datastax.bdp.graph.impl.schema.internal.VertexLabelInternal;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.tinkerpop.gremlin.structure.Direction;

public final class VertexLabelReference extends AbstractSchemaElement implements VertexLabelInternal {

    /**
     * Only the label's name is written out through Jackson; target() uses it as the key to find
     * the label again after reading.
     */
    @JsonProperty
    private String name;

    /**
     * Cache of the resolved label; it is not annotated for JSON and both constructors leave it
     * null, so the first forwarded call does the lookup.
     */
    private VertexLabelInternal vertexLabel;

    /**
     * Leaves name and the cached label unset; name is only filled through the annotated field when
     * JSON is read.
     */
    public VertexLabelReference() {
    }

    /**
     * Passes the label's id to the parent class and copies its name, but does not keep the passed
     * label object: a reference built from label "person" still calls
     * schema().vertexLabel("person") on its first forwarded call.
     */
    public VertexLabelReference(SchemaElementInternal parent, VertexLabelInternal vertexLabel) {
        super(parent, vertexLabel.id());
        this.name = vertexLabel.name();
    }

    /**
     * The lookup is repeated only until it first yields a non-null label. If the schema has no
     * label by that name, null is returned, the calling method throws a NullPointerException, and
     * the next call looks up again. Once cached, the same object is reused even if the schema
     * later changes what that name points to.
     */
    private VertexLabelInternal target() {
        if (this.vertexLabel == null) {
            this.vertexLabel = schema().vertexLabel(name);
        }
        return vertexLabel;
    }

    /**
     * Answers from the stored name without resolving, so it works even when the schema cannot yet
     * supply the label.
     */
    @Override
    public String name() {
        return name;
    }

    /**
     * Index lookups and listings are answered by the resolved label, so they show its current
     * indices.
     */
    @Override
    public VertexIndexInternal vertexIndex(String name) {
        return target().vertexIndex(name);
    }

    @Override
    public EdgeIndex edgeIndex(String name) {
        return target().edgeIndex(name);
    }

    @Override
    public PropertyIndex propertyIndex(String name) {
        return target().propertyIndex(name);
    }

    @Override
    public List<? extends VertexPartitionInternal> partitions() {
        return target().partitions();
    }

    @Override
    public Set<? extends VertexIndexInternal> vertexIndices() {
        return target().vertexIndices();
    }

    @Override
    public Set<? extends EdgeIndexInternal> edgeIndices() {
        return target().edgeIndices();
    }

    @Override
    public Set<? extends PropertyIndexInternal> propertyIndices() {
        return target().propertyIndices();
    }

    /**
     * Builders come straight from the resolved label; this reference adds nothing to them.
     */
    @Override
    public VertexIndex.Builder buildVertexIndex(String name) {
        return target().buildVertexIndex(name);
    }

    @Override
    public EdgeIndex.Builder buildEdgeIndex(String name, String indexedLabel) {
        return target().buildEdgeIndex(name, indexedLabel);
    }

    @Override
    public PropertyIndex.Builder buildPropertyIndex(String name, String propertyKey) {
        return target().buildPropertyIndex(name, propertyKey);
    }

    @Override
    public VertexPartition.Builder buildPartition(String edgeLabel, Direction direction) {
        return target().buildPartition(edgeLabel, direction);
    }

    @Override
    public Set<? extends PropertyKeyInternal> propertyKeys() {
        return target().propertyKeys();
    }

    @Override
    public PropertyKeyInternal propertyKey(String name) {
        return target().propertyKey(name);
    }

    @Override
    public PropertyKeyInternal getOrCreatePropertyKey(Cardinality cardinality,
        String name, ValueTypeInternal type) {
        return target().getOrCreatePropertyKey(cardinality, name, type);
    }

    @Override
    public PropertyKeyInternal propertyKey(SchemaIdInternal propertyKeyId) {
        return target().propertyKey(propertyKeyId);
    }

    @Override
    public PropertyKeyInternal addPropertyKey(String name) {
        return target().addPropertyKey(name);
    }

    @Override
    public void removePropertyKey(PropertyKeyInternal propertyKey) {
        target().removePropertyKey(propertyKey);
    }

    @Override
    public Set<? extends IdPropertyKeyInternal> idPropertyKeys() {
        return target().idPropertyKeys();
    }

    @Override
    public Set<? extends EdgeLabelInternal> edgeLabels() {
        return target().edgeLabels();
    }

    @Override
    public void addPartition(VertexPartitionInternal partition) {
        target().addPartition(partition);
    }

    @Override
    public void removePartition(VertexPartitionInternal partition) {
        target().removePartition(partition);
    }

    @Override
    public void updateIndex(SearchVertexIndexImpl updatedIdx) {
        target().updateIndex(updatedIdx);
    }

    @Override
    public void addIndex(VertexIndexInternal source) {
        target().addIndex(source);
    }

    @Override
    public void addEdgeLabel(EdgeLabelInternal edgeLabel) {
        target().addEdgeLabel(edgeLabel);
    }

    /**
     * Both addAdjacency overloads and addAdjacencyInternal forward as they are; this name-based
     * overload leaves resolving the names to the target.
     */
    @Override
    public void addAdjacency(String edgeLabelName, Direction direction, String adjacentLabel) {
        target().addAdjacency(edgeLabelName, direction, adjacentLabel);
    }

    @Override
    public void addAdjacency(EdgeLabelInternal edgeLabel, Direction direction,
        VertexLabelInternal adjacentLabel) {
        target().addAdjacency(edgeLabel, direction, adjacentLabel);
    }

    @Override
    public void addAdjacencyInternal(EdgeLabelInternal edgeLabel, Direction direction,
        VertexLabelInternal adjacentLabel) {
        target().addAdjacencyInternal(edgeLabel, direction, adjacentLabel);
    }

    @Override
    public void checkAdjacency(EdgeLabelInternal edgeLabel, Direction direction,
        VertexLabelInternal adjacentLabel) {
        target().checkAdjacency(edgeLabel, direction, adjacentLabel);
    }

    @Override
    public boolean hasStandardId() {
        return target().hasStandardId();
    }

    @Override
    public ColumnContainer idColumns() {
        return target().idColumns();
    }

    /**
     * allowNew is passed through untouched, and the Optional returned is the target's own.
     */
    @Override
    public Optional<VertexPartitionInternal> partitionExists(EdgeLabelInternal edgeLabel,
        Direction direction, boolean allowNew) {
        return target().partitionExists(edgeLabel, direction, allowNew);
    }

    @Override
    public ColumnContainer columns(RelationType.Category category) {
        return target().columns(category);
    }

    /**
     * Removes the referenced label itself through the target, not just this reference from its
     * parent.
     */
    @Override
    public void remove() {
        target().remove();
    }

    @Override
    public void removeIndex(VertexIndexInternal index) {
        target().removeIndex(index);
    }

    @Override
    public void removeIndex(EdgeIndexInternal index) {
        target().removeIndex(index);
    }

    @Override
    public void removeIndex(PropertyIndexInternal index) {
        target().removeIndex(index);
    }

    @Override
    public void removeEdgeLabel(EdgeLabelInternal edgeLabel) {
        target().removeEdgeLabel(edgeLabel);
    }

    @Override
    public Optional<Duration> ttl() {
        return target().ttl();
    }

    @Override
    public void setPropertyCacheTime(Duration cacheTime) {
        target().setPropertyCacheTime(cacheTime);
    }

    /**
     * The varargs array is handed on as one array, so an empty list of edge label names reaches
     * the target as an empty array.
     */
    @Override
    public void setEdgeCacheTime(Duration cacheTime, String... edgeLabelName) {
        target().setEdgeCacheTime(cacheTime, edgeLabelName);
    }

    @Override
    public Set<CacheConfigImpl> cacheConfigs() {
        return target().cacheConfigs();
    }

    @Override
    public Set<? extends AdjacencyInternal> adjacencies() {
        return target().adjacencies();
    }

    /**
     * The three addIndex overloads each forward to the overload on the target of the same static
     * argument type, picked at compile time.
     */
    @Override
    public void addIndex(PropertyIndexInternal source) {
        target().addIndex(source);
    }

    @Override
    public void addIndex(EdgeIndexInternal source) {
        target().addIndex(source);
    }
}
