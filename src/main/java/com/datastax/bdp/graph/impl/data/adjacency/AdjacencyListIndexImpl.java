/*
 * Describes the tables that hold a vertex label's adjacency lists, and builds those descriptions
 * from the schema. The static of factories take one of three sources: a vertex-centric relation
 * index, a single relation type on a vertex label, or a whole relation category on a vertex label.
 * All of them end in the private constructor. An edge label with a vertex partition gets one entry
 * per matching adjacency, each pointing at the partition's table for the adjacent label. For a
 * non-index request, a cache config that applies collapses the result to one cached and possibly
 * untyped entry. All fields are final, and the accessors let query planning check types,
 * directions, property keys, partitioning and caching.
 */
package com.datastax.bdp.graph.impl.data.adjacency;

import com.datastax.bdp.graph.impl.data.QueryUtils;
import com.datastax.bdp.graph.impl.schema.CacheConfigImpl;
import com.datastax.bdp.graph.impl.schema.VertexPartitionInternal;
import com.datastax.bdp.graph.impl.schema.internal.AdjacencyInternal;
import com.datastax.bdp.graph.impl.schema.internal.EdgeLabelInternal;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.RelationIndex;
import com.datastax.bdp.graph.impl.schema.internal.RelationType;
import com.datastax.bdp.graph.impl.schema.internal.VertexLabelInternal;
import com.datastax.bdp.graph.impl.tinkerpop.TPHelper;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;
import com.datastax.dse.byos.shade.com.google.common.collect.ImmutableList;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdjacencyListIndexImpl implements AdjacencyListIndex {
    private static final Logger logger = LoggerFactory.getLogger(AdjacencyListIndexImpl.class);

    /**
     * Null when the entry covers a whole category instead of one type, as for the category-wide
     * entry and for untyped cache configs; relationType() then throws.
     */
    @Nullable private final RelationType relationType;
    private final RelationType.Category category;
    private final VertexLabelInternal vertexLabel;
    private final Direction direction;
    private final String tableName;
    /**
     * Duration.ZERO means no caching; any other value marks the entry as cached, which also turns
     * off constraint push-down.
     */
    private final Duration cacheTime;
    /**
     * Keys a query may filter on against this table; empty for cached and category-wide entries.
     */
    private final PropertyKeyInternal[] supportedConditionKeys;
    private final boolean isPartitioned;
    /**
     * True for entries built from a RelationIndex, or when the caller passes isIndex as true.
     */
    private final boolean isVCIndex;

    private AdjacencyListIndexImpl(
            RelationType relationType,
            RelationType.Category category,
            VertexLabelInternal vertexLabel,
            Direction direction,
            PropertyKeyInternal[] supportedConditionKeys,
            boolean isVCIndex,
            boolean isPartitioned,
            String tableName,
            Duration cacheTime) {
        this.relationType = relationType;
        this.category = category;
        this.vertexLabel = vertexLabel;
        this.direction = direction;
        this.supportedConditionKeys = supportedConditionKeys;
        this.isVCIndex = isVCIndex;
        this.isPartitioned = isPartitioned;
        this.tableName = tableName;
        this.cacheTime = cacheTime;
    }

    /**
     * One relation index may cover more than one direction, so each direction TPHelper.proper
     * yields is resolved separately with its own table name. isIndex is true here, so cache
     * configs are never consulted.
     */
    public static Collection<AdjacencyListIndex> of(RelationIndex relationIndex) {
        Collection<AdjacencyListIndex> result = new ArrayList<>(2);

        for (final Direction dir : TPHelper.proper(relationIndex.direction())) {
            result.addAll(of(relationIndex, dir));
        }

        return result;
    }

    private static Collection<AdjacencyListIndex> of(
            RelationIndex relationIndex, Direction direction) {
        RelationType type = relationIndex.relationType();
        String tableName = QueryUtils.getTableName(relationIndex, direction);
        return of(
                type,
                direction,
                AdjacencyListIndex.supportedConditionKeysOf(relationIndex.propertyKeys(), type),
                tableName,
                relationIndex.vertexLabel(),
                true);
    }

    /**
     * Builds entries for one relation type on a vertex label with direction BOTH, using the
     * label's table for the type's category and only the condition keys derived from the type
     * itself, with no extra index keys.
     */
    public static Collection<AdjacencyListIndex> of(
            VertexLabelInternal vertexLabel, RelationType type, boolean isIndex) {
        String tableName = QueryUtils.getTableName(vertexLabel, type.category());
        return of(
                type,
                Direction.BOTH,
                AdjacencyListIndex.supportedConditionKeysOf(Collections.emptySet(), type),
                tableName,
                vertexLabel,
                isIndex);
    }

    /**
     * Order matters here. The partition check comes first and returns early, so a partitioned edge
     * label never picks up a cache config. After that, for non-index requests, the first cache
     * config that applies wins. Otherwise a single plain entry is returned.
     */
    private static Collection<AdjacencyListIndex> of(
            RelationType type,
            Direction direction,
            PropertyKeyInternal[] supportedConditionKeys,
            String tableName,
            VertexLabelInternal vertexLabel,
            boolean isIndex) {
        if (type instanceof EdgeLabelInternal) {
            // The first pass only decides whether any of the expanded directions has a partition;
            // the second pass builds the entries.
            boolean isPartitioned = false;
            for (Direction dir : TPHelper.proper(direction)) {
                Optional<VertexPartitionInternal> partition =
                        vertexLabel.partitionExists((EdgeLabelInternal) type, dir, false);
                if (partition.isPresent()) {
                    isPartitioned = true;
                }
            }

            if (isPartitioned) {
                List<AdjacencyListIndex> result = new ArrayList<>(2);
                for (Direction dir : TPHelper.proper(direction)) {
                    Optional<VertexPartitionInternal> partition =
                            vertexLabel.partitionExists((EdgeLabelInternal) type, dir, false);

                    // One entry per adjacency of the vertex label that matches this direction and
                    // edge label, so a partition yields a separate table for each adjacent vertex
                    // label. If only one direction has a partition, entries for the other
                    // direction keep the plain table name and are not marked partitioned. With no
                    // matching adjacency the returned list is empty.
                    for (AdjacencyInternal vlAdj : vertexLabel.adjacencies()) {
                        if (!vlAdj.direction().equals(dir)) continue;
                        if (!vlAdj.edgeLabel().equals(type)) continue;

                        result.add(
                                new AdjacencyListIndexImpl(
                                        type,
                                        type.category(),
                                        vertexLabel,
                                        dir,
                                        supportedConditionKeys,
                                        isIndex,
                                        partition.isPresent(),
                                        !partition.isPresent()
                                                ? tableName
                                                : partition.get().tableName(vlAdj.otherLabel()),
                                        Duration.ZERO));
                    }
                }
                return result;
            }
        }

        // Look if any cache configs apply to this
        if (!isIndex) {
            for (CacheConfigImpl cci : vertexLabel.cacheConfigs()) {
                if (cci.appliesTo(type)) {
                    // An untyped cache holds the whole category, so the entry drops the relation
                    // type, uses the category's default direction and offers no condition keys.
                    RelationType useType = cci.isTypedCache() ? type : null;
                    AdjacencyListIndexImpl index =
                            new AdjacencyListIndexImpl(
                                    useType,
                                    type.category(),
                                    vertexLabel,
                                    type.category().defaultDirection(),
                                    new PropertyKeyInternal[0],
                                    false,
                                    false,
                                    tableName,
                                    cci.cacheTime());
                    return ImmutableList.of(index);
                }
            }
        }

        // No partition and no applicable cache: one uncached entry that keeps the requested
        // direction and condition keys.
        return ImmutableList.of(
                new AdjacencyListIndexImpl(
                        type,
                        type.category(),
                        vertexLabel,
                        direction,
                        supportedConditionKeys,
                        isIndex,
                        false,
                        tableName,
                        Duration.ZERO));
    }

    /**
     * The first entry is always the untyped table for the category and carries the untyped cache
     * time. For the edge-label category, the partitioned tables of each partitioned edge label
     * follow, one per direction and matching adjacency.
     */
    public static Collection<AdjacencyListIndex> of(
            VertexLabelInternal vertexLabel, RelationType.Category category) {
        String tableName = QueryUtils.getTableName(vertexLabel, category);
        List<AdjacencyListIndex> result = new ArrayList<>(2);
        result.add(
                new AdjacencyListIndexImpl(
                        null,
                        category,
                        vertexLabel,
                        category.defaultDirection(),
                        new PropertyKeyInternal[0],
                        false,
                        false,
                        tableName,
                        CacheConfigImpl.getUntypedCacheTime(vertexLabel, category)));

        // Add partitioned edge label tables if requested
        if (category == RelationType.Category.EdgeLabel) {
            for (final Direction dir : TPHelper.proper(Direction.BOTH)) {
                for (EdgeLabelInternal label : vertexLabel.edgeLabels()) {
                    Optional<VertexPartitionInternal> partition =
                            vertexLabel.partitionExists(label, dir, false);
                    if (partition.isPresent()) {
                        for (AdjacencyInternal vlAdj : vertexLabel.adjacencies()) {
                            if (!vlAdj.direction().equals(dir)) continue;
                            if (!vlAdj.edgeLabel().equals(label)) continue;

                            result.add(
                                    new AdjacencyListIndexImpl(
                                            label,
                                            category,
                                            vertexLabel,
                                            dir,
                                            new PropertyKeyInternal[0],
                                            false,
                                            true,
                                            partition.get().tableName(vlAdj.otherLabel()),
                                            Duration.ZERO));
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public RelationType relationType() {
        // Untyped entries have no relation type, so callers must check hasRelationType first.
        if (!hasRelationType()) throw new UnsupportedOperationException();
        return relationType;
    }

    @Override
    public boolean pushesDownConstraints() {
        // Constraints are pushed down only for uncached entries; any non-zero cache time disables
        // it.
        return !isCached();
    }

    @Override
    public boolean isCached() {
        return !cacheTime.equals(Duration.ZERO);
    }

    @Override
    public Duration getCacheTime() {
        return cacheTime;
    }

    @Override
    public boolean hasRelationType() {
        return relationType != null;
    }

    @Override
    public RelationType.Category category() {
        return category;
    }

    @Override
    public Direction direction() {
        return direction;
    }

    @Override
    public boolean supportsPropertyKey(PropertyKeyInternal key) {
        // A property-key entry accepts a key that is one of the vertex label's property keys or a
        // meta-property of one of them.
        if (category.isPropertyKey()) {
            for (PropertyKeyInternal propertyKey :
                    vertexLabel.propertyKeys()) {
                if (propertyKey.equals(key)) {
                    return true;
                }

                for (PropertyKeyInternal metaPropertyKey :
                        propertyKey.propertyKeys()) {
                    if (metaPropertyKey.equals(key)) {
                        return true;
                    }
                }
            }
            vertexLabel.propertyKeys().contains(key);
            return false;
        }

        // Any other category must be an edge label, or an IllegalStateException is thrown. A typed
        // entry checks only its own edge label's keys, while an untyped entry accepts a key from
        // any edge label on the vertex label.
        Preconditions.checkState(category.isEdgeLabel());
        if (hasRelationType()) {
            return ((EdgeLabelInternal) relationType).propertyKeys().contains(key);
        } else {
            for (EdgeLabelInternal elabel : vertexLabel.edgeLabels()) {
                if (elabel.propertyKeys().contains(key)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public VertexLabelInternal vertexLabel() {
        return vertexLabel;
    }

    @Override
    public PropertyKeyInternal[] getSupportedConditionKeys() {
        // The stored array is returned as is, so callers share it with this entry.
        return supportedConditionKeys;
    }

    @Override
    public boolean isPartitioned() {
        return isPartitioned;
    }

    @Override
    public boolean isVertexCentricIndex() {
        return isVCIndex;
    }

    @Override
    public String getTableName() {
        return tableName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AdjacencyListIndexImpl that = (AdjacencyListIndexImpl) o;
        // Equality and hashCode use only the partition flag, relation type, direction and table
        // name. Entries that differ only in category, cache time, condition keys or index flag
        // therefore compare equal.
        return Objects.equals(isPartitioned, that.isPartitioned)
                && Objects.equals(relationType, that.relationType)
                && Objects.equals(direction, that.direction)
                && Objects.equals(tableName, that.tableName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(relationType, direction, tableName, isPartitioned);
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        // Renders as table(typeName,direction), with null in place of the name for untyped
        // entries.
        s.append(tableName)
                .append("(")
                .append(relationType == null ? "null" : relationType.name())
                .append(",")
                .append(direction)
                .append(")");
        return s.toString();
    }
}
