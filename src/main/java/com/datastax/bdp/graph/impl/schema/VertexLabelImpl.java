/*
 * Holds the schema definition of one vertex label: its id property keys split into routing,
 * partition and clustering roles, the edge labels it uses, its adjacencies to other vertex labels,
 * its vertex, edge and property indexes, its vertex partitions, cache settings and an optional
 * TTL. The collections are Jackson-serialized with managed back-references, and ordered sets and
 * maps keep their insertion order. Changes go either through the label's own methods or through
 * the four inner builders, which read the enclosing label's schema and write into its collections
 * when add() is called. Each method that changes state calls setMutated(), and the copy
 * constructor rebuilds every child against the new parent.
 */
package com.datastax.bdp.graph.impl.schema;

import com.datastax.bdp.gcore.datastore.BasicValueTypeInternal;
import com.datastax.bdp.gcore.datastore.Column;
import com.datastax.bdp.gcore.shareddata.Mutable;
import com.datastax.bdp.gcore.util.CollectionUtil;
import com.datastax.bdp.graph.api.model.Cardinality;
import com.datastax.bdp.graph.api.model.EdgeIndex;
import com.datastax.bdp.graph.api.model.EdgeLabel;
import com.datastax.bdp.graph.api.model.IdPropertyKey;
import com.datastax.bdp.graph.api.model.PropertyIndex;
import com.datastax.bdp.graph.api.model.VertexIndex;
import com.datastax.bdp.graph.api.model.VertexPartition;
import com.datastax.bdp.graph.impl.schema.internal.AdjacencyInternal;
import com.datastax.bdp.graph.impl.schema.internal.EdgeIndexInternal;
import com.datastax.bdp.graph.impl.schema.internal.EdgeLabelInternal;
import com.datastax.bdp.graph.impl.schema.internal.IndexedPropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.PropertyIndexInternal;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.RelationType;
import com.datastax.bdp.graph.impl.schema.internal.SchemaElementInternal;
import com.datastax.bdp.graph.impl.schema.internal.SchemaIdInternal;
import com.datastax.bdp.graph.impl.schema.internal.SchemaInternal;
import com.datastax.bdp.graph.impl.schema.internal.VertexIndexInternal;
import com.datastax.bdp.graph.impl.schema.internal.VertexLabelInternal;
import com.datastax.bdp.snitch.Workload;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every state-changing method here ends with setMutated() once something has actually changed.
 * remove() marks the label removed and then asks the schema to drop it. The inner builder classes
 * are non-static, so each one is tied to the label instance that created it.
 */
public class VertexLabelImpl extends PropertyKeyContainerImpl implements VertexLabelInternal, Mutable<VertexLabelImpl> {
    private static final Logger log = LoggerFactory.getLogger(VertexLabelImpl.class);
    private ColumnContainer idColumns;
    /**
     * References to every edge label this vertex label uses. Adjacencies, typed cache configs and
     * edge indexes add to this set.
     */
    @JsonProperty
    @JsonManagedReference
    @JsonDeserialize(as = LinkedHashSet.class)
    private Set<EdgeLabelReference> edgeLabels = new LinkedHashSet<>();
    /**
     * Each adjacency records an edge label, an IN or OUT direction and the vertex label at the
     * other end. BOTH is split before anything is stored.
     */
    @JsonProperty
    @JsonManagedReference
    @JsonDeserialize(as = LinkedHashSet.class)
    private Set<AdjacencyImpl> adjacencies = new LinkedHashSet<>();
    /**
     * At most one entry per category and edge label, as kept by setCacheTimeInternal. An unlabeled
     * entry and labeled entries of the same category are never kept together.
     */
    @JsonProperty
    @JsonManagedReference
    @JsonDeserialize(as = LinkedHashSet.class)
    private Set<CacheConfigImpl> cacheConfigurations = new LinkedHashSet<>();
    /**
     * Keyed by index name. The JSON "type" property selects the concrete class: materialized,
     * secondary or search.
     */
    @JsonProperty
    @JsonManagedReference
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
    @JsonSubTypes({@JsonSubTypes.Type(value = MaterializedViewVertexIndexImpl.class, name = "materialized"),
            @JsonSubTypes.Type(value = SecondaryVertexIndexImpl.class, name = "secondary"),
            @JsonSubTypes.Type(value = SearchVertexIndexImpl.class, name = "search")})
    @JsonDeserialize(as = LinkedHashMap.class)
    private Map<String, AbstractVertexIndexImpl> vertexIndices = new LinkedHashMap<>();
    /**
     * Edge indexes keyed by name. The same name may not appear among vertex or property indexes
     * (see checkIndexNameUnique).
     */
    @JsonProperty
    @JsonManagedReference
    @JsonDeserialize(as = LinkedHashMap.class)
    private Map<String, EdgeIndexImpl> edgeIndices = new LinkedHashMap<>();
    /**
     * Property indexes keyed by name. Each one is built on a property key with
     * Cardinality.Multiple.
     */
    @JsonProperty
    @JsonManagedReference
    @JsonDeserialize(as = LinkedHashMap.class)
    private Map<String, PropertyIndexImpl> propertyIndices = new LinkedHashMap<>();
    /**
     * At most one partition per edge label. VertexPartitionBuilderImpl.add() rejects a second one
     * in either direction.
     */
    @JsonProperty
    @JsonManagedReference
    @JsonDeserialize(as = LinkedHashSet.class)
    private Set<VertexPartitionImpl> partitions = new LinkedHashSet<>();
    /**
     * Insertion order is routing keys first, then partition keys, then clustering keys, as added
     * by the constructor. idColumns is derived in that order.
     */
    @JsonProperty
    @JsonManagedReference
    @JsonDeserialize(as = LinkedHashSet.class)
    private Set<IdPropertyKeyImpl> idPropertyKeys = new LinkedHashSet<>();
    /**
     * Optional time-to-live for the label. The copy constructor copies the same Optional instance.
     */
    @JsonProperty
    private Optional<Duration> ttl;

    /**
     * Used by Jackson deserialization; idColumns is left for idColumns() to compute lazily.
     */
    VertexLabelImpl() {
    }

    protected VertexLabelImpl(SchemaElementInternal parent,
                              SchemaIdInternal id,
                              String name,
                              Optional<Duration> ttl,
                              List<String> routingPropertyKeys,
                              List<String> partitionPropertyKeys,
                              List<String> clusteringPropertyKeys) {
        super(parent, id, name);
        this.ttl = ttl;
        // An empty partition list makes all three lists fall back to the standard id columns. Any
        // routing or clustering names passed in are then ignored: for example, routing [a] with
        // partition [] ends up using the standard routing columns instead of a.
        if (partitionPropertyKeys.isEmpty()) {
            routingPropertyKeys = ColumnDefinitions.getStandardIdColumns(Column.Type.ROUTING)
                    .stream().map(col -> col.name()).collect(Collectors.toList());
            partitionPropertyKeys = ColumnDefinitions.getStandardIdColumns(Column.Type.PARTITION)
                    .stream().map(col -> col.name()).collect(Collectors.toList());
            clusteringPropertyKeys = ColumnDefinitions.getStandardIdColumns(Column.Type.CLUSTERING)
                    .stream().map(col -> col.name()).collect(Collectors.toList());
        }
        // Every id key name goes through getIdPropertyKey, so standard id names get property keys
        // with the standard column type. Other names are attached to the label as ordinary
        // property keys.
        for (String propertyKeyName : routingPropertyKeys) {
            PropertyKeyInternal propertyKey = getIdPropertyKey(propertyKeyName);
            this.idPropertyKeys.add(new IdPropertyKeyImpl(this, propertyKey, IdPropertyKey.Type.Routing));
        }
        for (String propertyKeyName : partitionPropertyKeys) {
            PropertyKeyInternal propertyKey = getIdPropertyKey(propertyKeyName);
            this.idPropertyKeys.add(new IdPropertyKeyImpl(this, propertyKey, IdPropertyKey.Type.Partition));
        }
        for (String propertyKeyName : clusteringPropertyKeys) {
            PropertyKeyInternal propertyKey = getIdPropertyKey(propertyKeyName);
            this.idPropertyKeys.add(new IdPropertyKeyImpl(this, propertyKey, IdPropertyKey.Type.Clustering));
        }
        // The label is flagged as new, and idColumns is computed only after all three loops have
        // filled idPropertyKeys.
        reset();
        setNew();
        idColumns = ColumnContainer.ofVertexColumns(idPropertyKeys);
    }

    /**
     * Deep copy of a label under a new schema parent. Each cache config, adjacency, edge label
     * reference, index, partition and id key is re-created with this label as its parent, so no
     * child object is shared with the source. idColumns is not copied and is rebuilt lazily.
     */
    public VertexLabelImpl(SchemaInternal parent, VertexLabelImpl clone) {
        super(parent, clone);
        clone.cacheConfigurations.forEach(c -> cacheConfigurations.add(new CacheConfigImpl(VertexLabelImpl.this, c)));
        clone.adjacencies.forEach(a -> adjacencies.add(new AdjacencyImpl(VertexLabelImpl.this, a)));
        clone.edgeLabels.forEach(el -> edgeLabels.add(new EdgeLabelReference(VertexLabelImpl.this, el)));
        clone.vertexIndices.values().forEach(vi -> {
            // A vertex index is copied with the constructor of its own concrete class. A subclass
            // outside these three aborts the copy with UnsupportedOperationException.
            if (vi instanceof SecondaryVertexIndexImpl)
                vertexIndices.put(vi.name(), new SecondaryVertexIndexImpl(this, vi));
            else if (vi instanceof MaterializedViewVertexIndexImpl)
                vertexIndices.put(vi.name(), new MaterializedViewVertexIndexImpl(this, vi));
            else if (vi instanceof SearchVertexIndexImpl)
                vertexIndices.put(vi.name(), new SearchVertexIndexImpl(this, vi));
            else
                throw new UnsupportedOperationException("Unknown index type");
        });
        clone.propertyIndices.values().forEach(pi -> propertyIndices.put(pi.name(), new PropertyIndexImpl(VertexLabelImpl.this, pi)));
        clone.edgeIndices.values().forEach(ei -> edgeIndices.put(ei.name(), new EdgeIndexImpl(VertexLabelImpl.this, ei)));
        clone.partitions.forEach(p -> partitions.add(new VertexPartitionImpl(VertexLabelImpl.this, p)));
        clone.idPropertyKeys.forEach(pk -> idPropertyKeys.add(new IdPropertyKeyImpl(this, pk)));
        ttl = clone.ttl;
    }

    /**
     * Gets an id property key for an existing/new property key - it returns the correct property key 
     * whether it exists or not as long as it's a standard id column.
     * @param propertyKeyName - old/new/standard id property key name
     * @return id property key
     */
    private PropertyKeyInternal getIdPropertyKey(String propertyKeyName) {
        // A name such as a standard id column is created (or reused) at schema level with Single
        // cardinality and the column's value type, and then attached to this label.
        Optional<Column<?>> standardIdColumn = ColumnDefinitions.getStandardIdColumn(propertyKeyName);
        PropertyKeyInternal propertyKey;
        if (standardIdColumn.isPresent()) {
            propertyKey = schema().getOrCreatePropertyKey(Cardinality.Single, propertyKeyName, standardIdColumn.get().valueType());
            addPropertyKey(propertyKey);
        } else {
            // not a standard id column, just add the property key
            propertyKey = addPropertyKey(propertyKeyName);
        }
        return propertyKey;
    }

    @Override
    public Set<AbstractVertexIndexImpl> vertexIndices() {
        // Returns a read-only snapshot in insertion order, so indexes added or removed later are
        // not reflected in it.
        return Collections.unmodifiableSet(new LinkedHashSet<>(vertexIndices.values()));
    }

    @Override
    public VertexIndexInternal vertexIndex(final String name) {
        // Returns null when no vertex index has that name. checkIndexNameUnique and
        // VertexIndexBuilderImpl.add() depend on this.
        return vertexIndices.get(name);
    }

    @Override
    public Optional<Duration> ttl() {
        return ttl;
    }

    @Override
    public VertexIndexBuilderImpl buildVertexIndex(final String name) {
        return new VertexIndexBuilderImpl(name);
    }

    /**
     * Index names share one namespace across vertex, property and edge indexes on this label. A
     * property index named "byAge" blocks a vertex index or edge index named "byAge".
     */
    private void checkIndexNameUnique(String name) {
        Preconditions.checkArgument(vertexIndex(name) == null,
                "Vertex index called '%s' already exists on '%s', index names must be unique per vertex label", name,
                name());
        Preconditions.checkArgument(propertyIndex(name) == null,
                "Property index called '%s' already exists on '%s', index names must be unique per vertex label", name,
                name());
        Preconditions.checkArgument(edgeIndex(name) == null,
                "Edge index called '%s' already exists on '%s', index names must be unique per vertex label", name,
                name());
    }

    @Override
    public List<? extends VertexPartitionImpl> partitions() {
        // Read-only snapshot list of the partitions in insertion order.
        return Collections.unmodifiableList(new ArrayList<>(partitions));
    }

    @Override
    public void addAdjacency(String edgeLabel, Direction direction, final String adjacentVertexLabel) {
        // Name-based entry point. Both labels are looked up in the schema and checked for
        // existence before the object-based overload applies the BOTH and bidirectional rules.
        Preconditions.checkNotNull(edgeLabel, "Edge label is required");
        Preconditions.checkNotNull(direction, "Direction is required");
        Preconditions.checkNotNull(edgeLabel, "Edge label is required");
        EdgeLabelInternal edgeLabelInternal = schema().edgeLabel(edgeLabel);
        VertexLabelInternal vertexLabelInternal = schema().vertexLabel(adjacentVertexLabel);
        Preconditions.checkNotNull(edgeLabelInternal, "Unknown edge label '%s'", edgeLabel);
        Preconditions.checkNotNull(vertexLabelInternal, "Unknown vertex label '%s'", adjacentVertexLabel);
        addAdjacency(edgeLabelInternal, direction, vertexLabelInternal);
    }

    @Override
    public VertexPartitionBuilderImpl buildPartition(String edgeLabel, Direction direction) {
        return new VertexPartitionBuilderImpl(edgeLabel, direction);
    }

    /**
     * Marks the label mutated even when the partition was not present.
     */
    @Override
    public void removePartition(VertexPartitionInternal partition) {
        partitions.remove(partition);
        setMutated();
    }

    @Override
    public void addPartition(VertexPartitionInternal partition) {
        // Re-creating through the builder keeps the source's id and runs the same duplicate and
        // opposite-direction checks, and the deprecation warning, as a new partition.
        new VertexPartitionBuilderImpl(partition.edgeLabel().name(), partition.direction())
                .withId(partition.id())
                .add();
    }

    @Override
    public void removeIndex(VertexIndexInternal index) {
        // The two-argument Map.remove deletes the entry only if the name currently maps to an
        // index equal to the one given.
        vertexIndices.remove(index.name(), index);
        setMutated();
    }

    @Override
    public void removeIndex(PropertyIndexInternal index) {
        propertyIndices.remove(index.name(), index);
        setMutated();
    }

    @Override
    public void removeEdgeLabel(EdgeLabelInternal edgeLabel) {
        // Also drops every adjacency that uses this edge label. Iterator.remove is used so the set
        // can be changed while it is being walked.
        edgeLabels.remove(edgeLabel);
        Iterator<AdjacencyImpl> iterator = adjacencies.iterator();
        while (iterator.hasNext()) {
            AdjacencyImpl adjacency = iterator.next();
            if (adjacency.edgeLabel().equals(edgeLabel))
                iterator.remove();
        }
        setMutated();
    }

    @Override
    public void removeIndex(EdgeIndexInternal index) {
        edgeIndices.remove(index.name(), index);
        setMutated();
    }

    @Override
    public void addEdgeLabel(EdgeLabelInternal edgeLabel) {
        // A duplicate reference leaves the set unchanged, so no mutation is flagged.
        if (edgeLabels.add(new EdgeLabelReference(this, edgeLabel)))
            setMutated();
    }

    @Override
    public void addAdjacency(EdgeLabelInternal edgeLabel, Direction direction, VertexLabelInternal adjacentLabel) {
        // BOTH is stored as two adjacencies, IN and OUT. For a bidirectional edge label, the other
        // vertex label also gets the mirror adjacency in the opposite direction. Example: person
        // OUT knows to place adds IN knows to person on place. The mirror uses
        // addAdjacencyInternal, so the rules are not applied again on the other side.
        if (direction == Direction.BOTH) {
            addAdjacency(edgeLabel, Direction.IN, adjacentLabel);
            addAdjacency(edgeLabel, Direction.OUT, adjacentLabel);
            return;
        }
        addAdjacencyInternal(edgeLabel, direction, adjacentLabel);
        if (edgeLabel.directionality() == EdgeLabel.Directionality.Bidirectional)
            adjacentLabel.addAdjacencyInternal(edgeLabel, direction.opposite(), this);
    }

    @Override
    public void addAdjacencyInternal(EdgeLabelInternal edgeLabel, Direction direction, VertexLabelInternal adjacentLabel) {
        // The edge label is registered first, so every stored adjacency has its label in
        // edgeLabels.
        addEdgeLabel(edgeLabel);
        if (adjacencies.add(new AdjacencyImpl(this, edgeLabel, direction, adjacentLabel)))
            setMutated();
    }

    @Override
    public void checkAdjacency(EdgeLabelInternal edgeLabel, Direction direction, VertexLabelInternal adjacentLabel) {
        // Lookup is by equality with a freshly built adjacency. addAdjacency stores only IN or
        // OUT, so callers check one concrete direction at a time.
        if (!adjacencies.contains(new AdjacencyImpl(this, edgeLabel, direction, adjacentLabel)))
            throw new IllegalArgumentException("Adjacency of '" + edgeLabel.name() + "' in direction '" + direction + "' has not been added to '" + name() + "'");
    }

    @Override
    public boolean hasStandardId() {
        // True only when the computed id columns equal the standard id column set, which is what
        // the constructor uses when no partition keys are given.
        return ColumnDefinitions.STANDARD_IDS.equals(idColumns());
    }

    /**
     * Returns the first partition for this edge label and direction, whether or not it is new or
     * has an adjacency. The partition builder uses this for its duplicate checks.
     */
    private Optional<VertexPartitionInternal> partition(EdgeLabelInternal edgeLabel, Direction direction) {
        for (VertexPartitionInternal partition : partitions) {
            if (partition.matches(edgeLabel, direction))
                return Optional.of(partition);
        }
        return Optional.empty();
    }

    @Override
    public Optional<VertexPartitionInternal> partitionExists(EdgeLabelInternal edgeLabel, Direction direction, boolean allowNew) {
        for (VertexPartitionInternal partition : partitions) {
            if ((allowNew || !partition.isNew()) && partition.matches(edgeLabel, direction) && hasAdjacency(edgeLabel, direction, allowNew)) {
                return Optional.of(partition);
            }
        }
        return Optional.empty();
    }

    /**
     * BOTH matches an adjacency in either direction. With allowNew false, adjacencies flagged as
     * new never match.
     */
    private boolean hasAdjacency(EdgeLabelInternal edgeLabel, Direction direction, boolean allowNew) {
        for (AdjacencyInternal adjacency : adjacencies) {
            if (adjacency.edgeLabel().equals(edgeLabel))
                if ((allowNew || !adjacency.isNew()))
                    if ((adjacency.direction() == direction) || direction == Direction.BOTH)
                        return true;
        }
        return false;
    }

    /**
     * Id columns always come first. The PropertyKey category adds the label's other vertex
     * property columns plus the relation columns of their meta-properties. The EdgeLabel category
     * adds the relation columns of each used edge label's property keys. Any other category gets
     * only the id columns. The LinkedHashSet drops repeated columns and keeps this order.
     */
    @Override
    public ColumnContainer columns(RelationType.Category category) {
        Preconditions.checkArgument(category != null);
        Set<Column<?>> columns = new LinkedHashSet<>();
        Set<IdPropertyKeyImpl> idPropertyKeys = idPropertyKeys();
        for (IdPropertyKeyImpl key : idPropertyKeys)
            columns.add(key.getVertexColumn());
        switch (category) {
            case PropertyKey:
                for (PropertyKeyInternal key : propertyKeys()) {
                    if (!idPropertyKeys.contains(key))
                        columns.add(key.getVertexColumn());
                    for (PropertyKeyInternal metaKey : key.propertyKeys()) {
                        columns.add(metaKey.getRelationColumn());
                    }
                }
                break;
            case EdgeLabel:
                for (EdgeLabelInternal label : edgeLabels()) {
                    for (PropertyKeyInternal key : label.propertyKeys()) {
                        columns.add(key.getRelationColumn());
                    }
                }
                break;
            default:
                break;
        }
        return new ColumnContainer(columns);
    }

    @Override
    public void remove() {
        // The label is flagged removed before the schema drops it.
        setRemoved();
        schema().remove(this);
    }

    @Override
    public EdgeIndexBuilderImpl buildEdgeIndex(String name, String edgeLabel) {
        return new EdgeIndexBuilderImpl(name, edgeLabel);
    }

    @Override
    public EdgeIndexImpl edgeIndex(String name) {
        return edgeIndices.get(name);
    }

    @Override
    public Set<EdgeIndexImpl> edgeIndices() {
        // Read-only snapshot. It is built from a HashSet, so unlike vertexIndices() the order is
        // not insertion order.
        return Collections.unmodifiableSet(new HashSet<>(edgeIndices.values()));
    }

    @Override
    public PropertyIndexBuilderImpl buildPropertyIndex(String name, String propertyKey) {
        return new PropertyIndexBuilderImpl(name, propertyKey);
    }

    @Override
    public PropertyIndexImpl propertyIndex(String name) {
        return propertyIndices.get(name);
    }

    @Override
    public Set<PropertyIndexImpl> propertyIndices() {
        // Read-only snapshot with no guaranteed order, the same as edgeIndices().
        return Collections.unmodifiableSet(new HashSet<>(propertyIndices.values()));
    }

    @Override
    public Set<IdPropertyKeyImpl> idPropertyKeys() {
        // Read-only view rather than a copy, so it reflects any later additions to the set.
        return Collections.unmodifiableSet(idPropertyKeys);
    }

    @Override
    public Set<CacheConfigImpl> cacheConfigs() {
        // The live set is returned, not a copy or a read-only view.
        return cacheConfigurations;
    }

    @Override
    public void setPropertyCacheTime(Duration cacheTime) {
        // An unlabeled config for the whole PropertyKey category.
        setCacheTimeInternal(new CacheConfigImpl(this, RelationType.Category.PropertyKey, cacheTime));
    }

    @Override
    public void setEdgeCacheTime(Duration cacheTime, String... edgeLabels) {
        // With labels, each name is resolved and applied in turn, so for ("knows", "bogus") the
        // "knows" setting is already stored when "bogus" throws. With no labels, a null array or
        // an empty array, one unlabeled config covers the whole EdgeLabel category.
        if (edgeLabels != null && edgeLabels.length != 0) {
            for (String edgeLabel : edgeLabels) {
                EdgeLabelInternal edgeLabelInternal = schema().edgeLabel(edgeLabel);
                Preconditions.checkNotNull(edgeLabelInternal, "Unknown edge label '%s'", edgeLabel);
                setCacheTimeInternal(new CacheConfigImpl(this, edgeLabelInternal, cacheTime));
            }
        } else {
            setCacheTimeInternal(new CacheConfigImpl(this, RelationType.Category.EdgeLabel, cacheTime));
        }
    }

    /**
     * Replaces or adds a cache configuration; an unlabeled configuration supersedes labeled ones of the
     * same category, and a zero cache time only removes the existing configuration.
     */
    private void setCacheTimeInternal(CacheConfigImpl cacheConfig) {
        // The scan stops at the first config that matches ignoring duration. Non-matching configs
        // of the same category are handled as they are passed.
        boolean toAdd = true;
        Iterator<CacheConfigImpl> iterator = cacheConfigurations.iterator();
        while (iterator.hasNext()) {
            CacheConfigImpl existing = iterator.next();
            if (!existing.equalsIgnoringDuration(cacheConfig)) {
                if (existing.getCategory() == cacheConfig.getCategory()) {
                    // An unlabeled config replaces the labeled ones of its category. Example:
                    // existing "knows" 10s plus a new unlabeled EdgeLabel 30s leaves only the
                    // unlabeled 30s entry.
                    if (!cacheConfig.isTypedCache() && existing.isTypedCache()) {
                        iterator.remove();
                        setMutated();
                        continue;
                    }
                    // A labeled config is refused while an unlabeled config of the same category
                    // exists.
                    if (cacheConfig.isTypedCache() && !existing.isTypedCache())
                        throw new IllegalArgumentException("There is an unlabeled cache configuration which takes precedence over the given configuration.");
                }
                continue;
            }
            // For the same target with a different time, the old entry is removed and the new one
            // is added below if its time is positive. For the same time, nothing changes.
            if (!existing.cacheTime().equals(cacheConfig.cacheTime())) {
                iterator.remove();
                setMutated();
            } else {
                toAdd = false;
            }
            break;
        }
        // A zero or negative time is never stored. Setting 0s on an existing config only deletes
        // it, and on a missing config does nothing.
        if (toAdd && cacheConfig.cacheTime().compareTo(Duration.ZERO) > 0) {
            // A labeled config also registers its edge label with this vertex label.
            if (cacheConfig.isTypedCache())
                addEdgeLabel(cacheConfig.edgeLabel());
            cacheConfigurations.add(cacheConfig);
            setMutated();
        }
    }

    @Override
    public Set<? extends AdjacencyImpl> adjacencies() {
        // The live set is returned directly.
        return adjacencies;
    }

    @Override
    public void addIndex(VertexIndexInternal source) {
        // Rebuilds an index through the builder, keeping its name, id and type. type() is set
        // before the keys are added because byPropertyKey uses the type to choose default options
        // and to validate them. Keys with no option get the default for the type.
        VertexIndexBuilderImpl vertexIndexBuilder = buildVertexIndex(source.name())
                .withId(source.id())
                .type(source.getType());
        source.propertyKeys().forEach(p -> {
            if (p.getIndexOption() != null)
                vertexIndexBuilder.byPropertyKey(p.name(), p.getIndexOption());
            else
                vertexIndexBuilder.byPropertyKey(p.name());
        });
        vertexIndexBuilder.add();
    }

    @Override
    public void updateIndex(SearchVertexIndexImpl newIndex) {
        // Only for search indexes, and the vertex index map must already hold an index with the
        // same name. The stored index is updated in place. Example: old keys {a, b} and new keys
        // {b, c} add c and then remove a.
        Preconditions.checkArgument(newIndex.getType() == VertexIndex.Type.Search);
        AbstractVertexIndexImpl oldIndex = vertexIndices.get(newIndex.name());
        Set<? extends IndexedPropertyKeyInternal> removedProperties = CollectionUtil.difference(oldIndex.propertyKeys(), newIndex.propertyKeys());
        Set<? extends IndexedPropertyKeyInternal> addedProperties = IndexedPropertyKeyInternal.difference(newIndex.propertyKeys(), oldIndex.propertyKeys());
        addedProperties.forEach(p -> oldIndex.addPropertyKey(new IndexedPropertyKeyImpl(p.parent(), p)));
        removedProperties.forEach(p -> oldIndex.removePropertyKey(p.name()));
        setMutated();
    }

    @Override
    public void addIndex(PropertyIndexInternal source) {
        // Copies a property index, keeping its name, id, indexed property key and meta-property
        // keys. The builder accepts at most one meta-property key.
        PropertyIndexBuilderImpl indexBuilder = buildPropertyIndex(source.name(), source.propertyKey().name())
                .withId(source.id());
        source.propertyKeys().forEach(p -> indexBuilder.byMetaPropertyKey(p.name()));
        indexBuilder.add();
    }

    @Override
    public void addIndex(EdgeIndexInternal source) {
        // Copies an edge index, keeping its name, id, edge label, direction and indexed property
        // keys.
        EdgeIndexBuilderImpl indexBuilder = buildEdgeIndex(source.name(), source.edgeLabel().name())
                .withId(source.id())
                .direction(source.direction());
        source.propertyKeys().forEach(p -> indexBuilder.byPropertyKey(p.name()));
        indexBuilder.add();
    }

    @Override
    public ColumnContainer idColumns() {
        // Rebuilt from idPropertyKeys when it was not set by the constructor, for example after
        // deserialization.
        if (idColumns == null)
            idColumns = ColumnContainer.ofVertexColumns(idPropertyKeys);
        return idColumns;
    }

    @Override
    public Set<? extends EdgeLabelInternal> edgeLabels() {
        return Collections.unmodifiableSet(edgeLabels);
    }

    @Override
    public VertexLabelImpl clone() {
        // The copy gets the DETACHED parent instead of a schema.
        return new VertexLabelImpl(DETACHED, this);
    }

    /**
     * Collects a vertex index definition and registers it in the enclosing label's vertexIndices
     * on add(). The id stays NEW_ID unless withId supplies one. unique stays false because
     * unique() always throws.
     */
    public class VertexIndexBuilderImpl implements VertexIndex.Builder {
        private Set<IndexedPropertyKeyInternal> propertyKeys = new LinkedHashSet<>();
        private String name;
        private VertexIndex.Type type;
        private SchemaIdInternal id = AbstractSchemaElement.NEW_ID;
        private boolean ifNotExists = false;
        @SuppressWarnings("CanBeFinal")
        private boolean unique = false;

        VertexIndexBuilderImpl(String name) {
            Preconditions.checkArgument(name != null, "Name is required");
            // \w+ allows only letters, digits and underscores, so "by_name" is accepted and
            // "by-name" is rejected.
            Preconditions.checkArgument(name.matches("\\w+"), "Index names may only be word characters");
            this.name = name;
        }

        @Override
        public VertexIndexBuilderImpl type(VertexIndex.Type type) {
            this.type = type;
            return this;
        }

        @Override
        public VertexIndexBuilderImpl byPropertyKey(String propertyKey) {
            // The default option depends on the index type, the key's data type and whether the
            // key is an id key, so type() should be called first.
            PropertyKeyInternal propKey = schema().propertyKey(propertyKey);
            Preconditions.checkArgument(propKey != null, "Unknown property key '" + propertyKey + "'");
            boolean isId = idPropertyKeys().stream().anyMatch(ipk -> ipk.name().equals(propertyKey));
            byPropertyKey(propertyKey, IndexOptionInternal.getDefault(type, propKey.dataType(), isId));
            return this;
        }

        @Override
        public VertexIndexBuilderImpl byPropertyKeyAsText(String propertyKey, VertexIndex.IndexOption.Text option) {
            // The default is the string option. FULLTEXT becomes the full-text option only on
            // non-id keys; on an id key it falls back to string with a warning.
            TextIndexOptionInternal opt = TextIndexOptionInternal.STRING_INDEX_BIS;
            if (option == VertexIndex.IndexOption.Text.FULLTEXT) { // 'fulltext' is user-provided so validate it here
                PropertyKeyInternal propKey = schema().propertyKey(propertyKey);
                Preconditions.checkArgument(propKey != null, "Unknown property key '" + propertyKey + "'");
                boolean isId = idPropertyKeys().stream().anyMatch(ipk -> ipk.name().equals(propertyKey));
                if (isId)  { // if 'fulltext' is provided on the ID column, warn and override with 'string'
                    log.warn("asText() cannot apply to ID property key {}; use asString() or asStringAndText() instead; defaulting to asString()", propertyKey);
                } else { // if 'fulltext' is provided on a regular column, use it
                    opt = TextIndexOptionInternal.FULLTEXT_INDEX_BIS;
                }
            }
            return byPropertyKey(propertyKey, opt);
        }

        @Override
        public VertexIndexBuilderImpl byPropertyKeyAsStringAndText(String propertyKey) {
            PropertyKeyInternal propKey = schema().propertyKey(propertyKey);
            Preconditions.checkArgument(propKey != null, "Unknown property key '" + propertyKey + "'");
            // The combined string-and-text option is accepted only after type(Search) has been
            // set.
            Preconditions.checkArgument(type == VertexIndex.Type.Search, "This method is only supported on Search indices");
            byPropertyKey(propertyKey, TextIndexOptionInternal.BOTH_INDEX_BIS);
            return this;
        }

        @Override
        public VertexIndex.Builder byPropertyKeyWithError(String propertyKey, Double maxDistErr, Double distErrPct) {
            // Geo options are checked in byPropertyKey(String, IndexOptionInternal): the key must
            // be of type Point or Linestring.
            return byPropertyKey(propertyKey, new GeoIndexOptionsImpl(maxDistErr, distErrPct));
        }

        private VertexIndexBuilderImpl byPropertyKey(String propertyKey, IndexOptionInternal option) {
            // The key is attached to the enclosing vertex label. Non-search indexes accept only
            // options whose description is suppressed.
            PropertyKeyInternal propKey = addPropertyKey(propertyKey);
            Preconditions.checkArgument(type == VertexIndex.Type.Search || option.isDescriptionSuppressed(), "Invalid index option [%s] for index type [%s]", option, type);
            Preconditions.checkArgument( ! option.is(IndexOptionInternal.Type.GEO) || propKey.dataType() == BasicValueTypeInternal.Point || propKey.dataType() == BasicValueTypeInternal.Linestring,
                    "Geo index options may only be used with property keys of type Point, Linestring");
            IndexedPropertyKeyImpl indexedPropertyKey = new IndexedPropertyKeyImpl(VertexLabelImpl.this, propKey, option);
            // Set.add keeps an existing equal element, so removing it first makes the latest entry
            // the stored one and moves it to the end of the order.
            propertyKeys.remove(indexedPropertyKey);
            propertyKeys.add(indexedPropertyKey);
            return this;
        }

        @Override
        public VertexIndexBuilderImpl ifNotExists() {
            ifNotExists = true;
            return this;
        }

        /**
         * If the search index already exists we can add additional property keys.
         */
        @Override
        public VertexIndexInternal add() {
            // The workload check is skipped when the schema has no data store.
            if (type == VertexIndex.Type.Search) {
                Preconditions.checkArgument(schema().getDataStore() == null || schema().getDataStore().isWorkloadCompatibleWith(Workload.Search), "Cannot create search index, node workload is not compatible");
            }
            VertexIndexInternal existingIndex = vertexIndex(name);
            // An existing search index absorbs the new keys instead of failing. A key it already
            // has is an error unless ifNotExists is set. The existing index is returned without
            // the checks below.
            if (existingIndex != null && type == VertexIndex.Type.Search) {
                for (IndexedPropertyKeyInternal pkey : propertyKeys) {
                    boolean added = existingIndex.addPropertyKey(pkey);
                    Preconditions.checkArgument(added || ifNotExists, "Property key [%s] already indexed by index [%s]", pkey.name(), existingIndex.name());
                }
                return existingIndex;
            }
            if (ifNotExists && existingIndex != null)
                return existingIndex;

            // Only non-search indexes are checked against property and edge index names.
            if (type != VertexIndex.Type.Search) {
                checkIndexNameUnique(name);
            }
            Preconditions.checkArgument(existingIndex == null, "Index %s was already defined", name);
            Preconditions.checkArgument(type != null, "Type is required");
            // A search index must be named "search", so each label has at most one search index.
            Preconditions.checkArgument(type != VertexIndex.Type.Search || name.equals("search"), "The name of search indices must be 'search'");
            Preconditions.checkArgument(!propertyKeys.isEmpty(), "Indexes must be of at least one property");
            Preconditions.checkArgument(!unique || type == VertexIndex.Type.Materialized, "Only materialized indexes support uniqueness");
            AbstractVertexIndexImpl index = null;
            switch (type) {
                case Materialized:
                    index = new MaterializedViewVertexIndexImpl(VertexLabelImpl.this, id, name, propertyKeys, unique);
                    break;
                case Secondary:
                    // Example: a secondary index built with keys name and age fails here, while a
                    // materialized index with the same keys passes.
                    Preconditions.checkArgument(propertyKeys.size() == 1, "Secondary indexes may only index one property key");
                    index = new SecondaryVertexIndexImpl(VertexLabelImpl.this, id, name, propertyKeys);
                    break;
                case Search:
                    index = new SearchVertexIndexImpl(VertexLabelImpl.this, id, name, propertyKeys);
                    break;
                default:
                    break;
            }
            vertexIndices.put(index.name(), index);
            setMutated();
            return index;
        }

        @Override
        public VertexIndexBuilderImpl unique() {
            throw new UnsupportedOperationException("Unique indexes are not yet supported");
        }

        /**
         * Used by addIndex to keep a copied index's id instead of NEW_ID.
         */
        public VertexIndexBuilderImpl withId(SchemaIdInternal id) {
            this.id = id;
            return this;
        }
       
    }

    /**
     * Collects an edge index for one edge label, resolved when the builder is created. The
     * direction defaults to BOTH unless direction() is called.
     */
    public class EdgeIndexBuilderImpl implements EdgeIndex.Builder {
        private String name;
        private Set<IndexedPropertyKeyInternal> propertyKeys = new LinkedHashSet<>();
        private EdgeLabelInternal label;
        private Direction direction = Direction.BOTH;
        private SchemaIdInternal id = AbstractSchemaElement.NEW_ID;
        private boolean ifNotExists;

        public EdgeIndexBuilderImpl(String name, String label) {
            Preconditions.checkArgument(name != null, "Name is required");
            Preconditions.checkArgument(name.matches("\\w+"), "Index names may only be word characters");
            EdgeLabelInternal resolvedLabel = schema().edgeLabel(label);
            Preconditions.checkArgument(resolvedLabel != null, "Unknown edge label '" + label + "'");
            this.name = name;
            this.label = resolvedLabel;
        }

        @Override
        public EdgeIndexBuilderImpl byPropertyKey(String propertyKey) {
            Preconditions.checkArgument(propertyKey != null, "Property is required");
            // The property key is attached to the edge label, not to the vertex label. The indexed
            // entry's parent is the vertex label.
            PropertyKeyInternal propertyType = label.addPropertyKey(propertyKey);
            propertyKeys.add(new IndexedPropertyKeyImpl(VertexLabelImpl.this, propertyType));
            return this;
        }

        @Override
        public EdgeIndexBuilderImpl ifNotExists() {
            ifNotExists = true;
            return this;
        }

        @Override
        public EdgeIndexImpl add() {
            // With ifNotExists, an existing edge index of that name is returned without any other
            // checks.
            if (ifNotExists && edgeIndex(name) != null)
                return edgeIndex(name);

            checkIndexNameUnique(name);
            Preconditions.checkArgument(!edgeIndices.containsKey(name), "Edge index with name '" + name +
                    "' is already defined for label '" + name() + "'");
            Preconditions.checkArgument(!propertyKeys.isEmpty(), "Indexes must be of at least one property");
            EdgeIndexImpl index = new EdgeIndexImpl(VertexLabelImpl.this, id, name, label, direction, propertyKeys);
            // Registers the edge label with this vertex label and attaches every indexed key to
            // the edge label again before storing the index.
            addEdgeLabel(label);
            propertyKeys.forEach(p -> label.addPropertyKey(p.name()));
            edgeIndices.put(index.name(), index);
            setMutated();
            return index;
        }

        @Override
        public EdgeIndexBuilderImpl direction(Direction direction) {
            this.direction = direction;
            return this;
        }

        public EdgeIndexBuilderImpl withId(SchemaIdInternal id) {
            this.id = id;
            return this;
        }
        
    }

    /**
     * Collects an index over one multi-valued property key and a single meta-property key.
     */
    public class PropertyIndexBuilderImpl implements PropertyIndex.Builder {
        private String name;
        private PropertyKeyInternal propertyKey;
        private Set<IndexedPropertyKeyInternal> metaPropertyKeys = new LinkedHashSet<>();
        private SchemaIdInternal id = AbstractSchemaElement.NEW_ID;
        private boolean ifNotExists;

        public PropertyIndexBuilderImpl(String name, String propertyKey) {
            Preconditions.checkArgument(name != null, "Name is required");
            Preconditions.checkArgument(name.matches("\\w+"), "Index names may only be word characters");
            this.name = name;
            // The key is attached to this vertex label before its cardinality is checked, so a
            // rejected key is still attached.
            this.propertyKey = addPropertyKey(propertyKey);
            Preconditions.checkArgument(this.propertyKey.cardinality() == Cardinality.Multiple, "Property indexes can only be built on properties with Cardinality.Multiple");
        }

        @Override
        public PropertyIndexBuilderImpl byMetaPropertyKey(String property) {
            Preconditions.checkArgument(property != null, "Property is required");
            // we currently only support one meta property key
            Preconditions.checkArgument(metaPropertyKeys.isEmpty(), "Only one meta property key is supported");
            // The meta-property key is attached to the indexed property key.
            PropertyKeyInternal propertyKey = this.propertyKey.addPropertyKey(property);
            metaPropertyKeys.add(new IndexedPropertyKeyImpl(VertexLabelImpl.this, propertyKey));
            return this;
        }

        @Override
        public PropertyIndexBuilderImpl ifNotExists() {
            ifNotExists = true;
            return this;
        }

        @Override
        public PropertyIndexImpl add() {
            // With ifNotExists, an existing property index of that name is returned without any
            // other checks.
            if (ifNotExists && propertyIndex(name) != null)
                return propertyIndex(name);

            checkIndexNameUnique(name);
            Preconditions.checkArgument(!propertyIndices.containsKey(name), "Property index with name '" + name +
              "' is already defined for label '" + name() + "'");
            PropertyIndexImpl index = new PropertyIndexImpl(VertexLabelImpl.this, id, name, propertyKey, metaPropertyKeys);
            Preconditions.checkArgument(!metaPropertyKeys.isEmpty(), "At least one indexed property must be specified");
            propertyIndices.put(index.name(), index);
            setMutated();
            return index;
        }

        public PropertyIndexBuilderImpl withId(SchemaIdInternal id) {
            this.id = id;
            return this;
        }
        
    }

    /**
     * Collects a partition for one edge label and one direction, IN or OUT. BOTH is rejected.
     */
    public class VertexPartitionBuilderImpl implements VertexPartition.Builder {
        private final EdgeLabelInternal edgeLabel;
        private boolean ifNotExists;
        private Direction direction;
        private SchemaIdInternal id = AbstractSchemaElement.NEW_ID;

        public VertexPartitionBuilderImpl(String edgeLabel, Direction direction) {
            this.direction = direction;
            // The edge label is looked up before the name is checked, and the lookup result must
            // not be null.
            this.edgeLabel = schema().edgeLabel(edgeLabel);
            Preconditions.checkArgument(edgeLabel != null, "Edge label must not be null");
            Preconditions.checkArgument(direction != Direction.BOTH, "Direction BOTH is not supported");
            Preconditions.checkArgument(this.edgeLabel != null, "Unknown edge label '" + edgeLabel + "'");
        }

        @Override
        public VertexPartitionBuilderImpl ifNotExists() {
            ifNotExists = true;
            return this;
        }

        @Override
        public VertexPartitionImpl add() {
            // The deprecation warning is logged on every add(), including calls that return an
            // existing partition.
            log.warn("Partitioned Vertex Tables (PVTs) are an experimental feature for handling " +
                    "supernodes that are DEPRECATED and will be removed in a future release.");
            if (ifNotExists && partition(edgeLabel, direction).isPresent())
                return (VertexPartitionImpl) partition(edgeLabel, direction).get();
            // A label may be partitioned for an edge label in only one direction. With an OUT
            // partition for "follows", adding either OUT or IN for "follows" fails.
            Preconditions.checkArgument(!partition(edgeLabel, direction).isPresent(),
                    "%s already partitioned for %s", name(), edgeLabel);
            Preconditions.checkArgument(!partition(edgeLabel, direction.opposite()).isPresent(),
                    "%s already partitioned for %s in opposite direction", name(), edgeLabel);
            VertexPartitionImpl definition = new VertexPartitionImpl(VertexLabelImpl.this, id, edgeLabel, direction);
            partitions.add(definition);
            setMutated();
            return definition;
        }

        /**
         * Used by addPartition to keep the source partition's id.
         */
        public VertexPartitionBuilderImpl withId(SchemaIdInternal id) {
            this.id = id;
            return this;
        }

    }

}
