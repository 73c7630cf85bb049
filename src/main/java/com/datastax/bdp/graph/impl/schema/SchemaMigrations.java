/*
 * Applies a graph schema change by comparing the previous and new schema snapshots delivered
 * through SharedData, issuing CQL and Solr DDL through the DataStore, and editing the old
 * SchemaImpl in place until it matches the new one. changed() runs a fixed sequence of sync steps.
 * New property keys and edge labels are registered first. Per-vertex-label steps (tables, columns,
 * partitions, registrations, indices, cache settings) then run over the union of label names via
 * syncVertexLabels, and removals come last. The edited old schema is then committed to live
 * through a SharedData mutation builder, and property keys added to a label during the run are
 * kept in a multimap for the later index-update step.
 */
package com.datastax.bdp.graph.impl.schema;

import com.datastax.bdp.gcore.datastore.Column;
import com.datastax.bdp.gcore.datastore.CqlStatement;
import com.datastax.bdp.gcore.datastore.DataStore;
import com.datastax.bdp.gcore.datastore.SolrStatement;
import com.datastax.bdp.gcore.datastore.Statement;
import com.datastax.bdp.gcore.shareddata.Data;
import com.datastax.bdp.gcore.shareddata.SharedData;
import com.datastax.bdp.gcore.util.CollectionUtil;
import com.datastax.bdp.graph.api.Named;
import com.datastax.bdp.graph.impl.data.DDLQueryBuilder;
import com.datastax.bdp.graph.impl.data.QueryUtils;
import com.datastax.bdp.graph.impl.schema.internal.AdjacencyInternal;
import com.datastax.bdp.graph.impl.schema.internal.EdgeIndexInternal;
import com.datastax.bdp.graph.impl.schema.internal.EdgeLabelInternal;
import com.datastax.bdp.graph.impl.schema.internal.PropertyIndexInternal;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.RelationType;
import com.datastax.bdp.graph.impl.schema.internal.VertexIndexInternal;
import com.datastax.bdp.graph.impl.schema.internal.VertexLabelInternal;
import com.datastax.bdp.graph.impl.tinkerpop.TPHelper;
import com.datastax.bdp.graph.inject.GraphKeyspace;
import com.datastax.bdp.graph.inject.Schema;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;
import com.datastax.dse.byos.shade.com.google.common.collect.HashMultimap;
import com.datastax.dse.byos.shade.com.google.common.collect.Multimap;
import com.datastax.dse.byos.shade.com.google.common.collect.Sets;
import com.datastax.dse.byos.shade.javax.inject.Inject;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collection;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

import org.apache.cassandra.db.ConsistencyLevel;
import org.apache.tinkerpop.gremlin.structure.Direction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements SharedData.Listener, so each schema data change reaches changed() with the before and
 * after data.
 */
public class SchemaMigrations implements SharedData.Listener {

    private static final Logger logger = LoggerFactory.getLogger(SchemaMigrations.class);

    private DataStore dataStore;
    private String keyspace;
    private SharedData sharedData;
    private ObjectMapper objectMapper;
    private DDLQueryBuilder.Factory ddlFactory;
    /**
     * Sentinel passed as the new definition when a label exists only in the old schema;
     * syncRemovedVertexLabels recognises it by identity and syncRemovedLabelPropertyKeys through
     * isRemoved().
     */
    public VertexLabelImpl REMOVED = new VertexLabelImpl();
    /**
     * Per-run state: cleared at the start of changed(), filled by syncAddedLabelPropertyKeys and
     * read by syncVertexIndices so index updates can include property keys added to the same label
     * in this run.
     */
    private Multimap<VertexLabelInternal, PropertyKeyInternal> addedPropertyKeysByVertexLabel = HashMultimap.create();

    @Inject
    SchemaMigrations(DataStore dataStore, @GraphKeyspace String keyspace, @Schema SharedData sharedData,
                     ObjectMapper objectMapper, DDLQueryBuilder.Factory ddlFactory) {
        this.dataStore = dataStore;
        this.keyspace = keyspace;
        this.sharedData = sharedData;
        this.objectMapper = objectMapper;
        this.ddlFactory = ddlFactory;
        // Marks the sentinel removed once, so every consumer comparing against it sees isRemoved()
        // as true.
        REMOVED.setRemoved();
    }

    private DDLQueryBuilder ddl(String keyspace) {
        return ddlFactory.ddl(keyspace);
    }

    @Override
    public void changed(@Nonnull Data oldData, @Nonnull Data newData) {
        // Both snapshots are parsed freshly; only oldSchema is edited and later committed, while
        // newSchema is read-only input.
        SchemaImpl oldSchema = SchemaImpl.of(keyspace, oldData, objectMapper);
        SchemaImpl newSchema = SchemaImpl.of(keyspace, newData, objectMapper);

        SharedData.MutationBuilder mutationBuilder = sharedData.mutationBuilder();
        // Clears entries from a previous change so syncVertexIndices sees only keys added in this
        // run.
        addedPropertyKeysByVertexLabel.clear();

        try {
            // Property keys and edge labels are registered before any vertex-label step, because
            // later steps look them up by name in the old schema and assume a non-null result.
            syncNewPropertyKeys(oldSchema, newSchema);
            syncNewEdgeLabels(oldSchema, newSchema);
            // Tables for new labels are created before the other per-label steps, so column,
            // partition and index DDL has a table to act on.
            syncVertexLabels(oldSchema, newSchema, this::addVertexLabel);

            // Columns are added before index sync, which fills the multimap that syncVertexIndices
            // reads for retained indices.
            syncVertexLabels(oldSchema, newSchema, this::syncAddedLabelPropertyKeys);
            syncVertexLabels(oldSchema, newSchema, this::syncPvts);
            syncVertexLabels(oldSchema, newSchema, this::syncRegistrations);
            syncVertexLabels(oldSchema, newSchema, this::syncVertexIndices);
            syncVertexLabels(oldSchema, newSchema, this::syncPropertyIndices);
            syncVertexLabels(oldSchema, newSchema, this::syncCacheConfig);

            // Meta keys are synced before edge indices, and syncPvts runs before syncEdgeIndices
            // so partitions added in this run already exist when new edge indices look for them.
            syncAddedRelationPropertyKeys(oldSchema, newSchema);
            syncVertexLabels(oldSchema, newSchema, this::syncEdgeIndices);

            // Every removal runs after all additions, so removed columns are dropped only once
            // nothing added in this run depends on them.
            syncVertexLabels(oldSchema, newSchema, this::syncRemovedLabelPropertyKeys);
            syncRemovedRelationPropertyKeys(oldSchema, newSchema);

            // Labels are dropped before edge labels and property keys, so nothing still registered
            // on a label refers to a removed edge label or key.
            syncVertexLabels(oldSchema, newSchema, this::syncRemovedVertexLabels);
            syncRemovedEdgeLabels(oldSchema, newSchema);
            syncRemovedPropertyKeys(oldSchema, newSchema);
        } catch (Exception e) {
            logger.error("Schema migration failed ", e);
            throw e;
        } finally {
            // Runs on success and on failure, so steps completed before an exception are published
            // alongside the DDL already executed for them.
            oldSchema.commitToLive(mutationBuilder);
            mutationBuilder.commit();
        }
    }

    /**
     * Copies onto the old schema every meta property key that a property key or edge label gained
     * in the new schema.
     */
    private void syncAddedRelationPropertyKeys(final SchemaImpl oldSchema, final SchemaImpl newSchema) {
        newSchema.propertyKeys().forEach(pk -> {
            // Meta keys new in the new schema are copied onto the old schema's definition.
            final PropertyKeyInternal oldDefinition = oldSchema.propertyKey(pk.name());
            final Set<? extends PropertyKeyInternal> addedMetaKeys = CollectionUtil
                    .difference(pk.propertyKeys(), oldDefinition.propertyKeys());
            addedMetaKeys.forEach(mk ->
                    oldDefinition.addPropertyKey(mk.name())
            );
        });

        newSchema.edgeLabels().forEach(el -> {
            // Never null for the same reason: syncNewEdgeLabels ran earlier in changed().
            final EdgeLabelInternal oldDefinition = oldSchema.edgeLabel(el.name());
            final Set<? extends PropertyKeyInternal> addedMetaKeys = CollectionUtil
                    .difference(el.propertyKeys(), oldDefinition.propertyKeys());
            addedMetaKeys.forEach(mk ->
                    oldDefinition.addPropertyKey(mk.name())
            );
        });
    }

    /**
     * Removes from old property keys and edge labels the meta keys the new definition lacks;
     * definitions missing entirely from the new schema are skipped here and removed as a whole
     * later.
     */
    private void syncRemovedRelationPropertyKeys(final SchemaImpl oldSchema, final SchemaImpl newSchema) {
        oldSchema.propertyKeys().forEach(pk -> {
            final PropertyKeyInternal newDefinition = newSchema.propertyKey(pk.name());
            if (newDefinition != null) {
                final Set<? extends PropertyKeyInternal> removedMetaKeys = CollectionUtil
                        .difference(new HashSet(pk.propertyKeys()), newDefinition.propertyKeys());
                removedMetaKeys.forEach(mk ->
                        pk.removePropertyKey(mk)
                );
            }
        });

        oldSchema.edgeLabels().forEach(el -> {
            final EdgeLabelInternal newDefinition = newSchema.edgeLabel(el.name());
            if (newDefinition != null) {
                final Set<? extends PropertyKeyInternal> removedMetaKeys = CollectionUtil
                        .difference(new HashSet(el.propertyKeys()), newDefinition.propertyKeys());
                removedMetaKeys.forEach(mk ->
                        el.removePropertyKey(mk)
                );
            }
        });
    }

    private void syncRemovedEdgeLabels(SchemaImpl oldSchema, SchemaImpl newSchema) {
        // Any old edge label not equal to one in the new schema is removed; this runs after vertex
        // labels are removed in changed().
        Set<EdgeLabelInternal> removedEdgeLabels = CollectionUtil
                .difference(new HashSet(oldSchema.edgeLabels()), new HashSet(newSchema.edgeLabels()));
        removedEdgeLabels.forEach(EdgeLabelInternal::remove);
    }

    private void syncRemovedPropertyKeys(SchemaImpl oldSchema, SchemaImpl newSchema) {
        // Runs last in changed(), after labels and edge labels that could still reference these
        // keys are gone.
        Set<PropertyKeyInternal> removedPropertyKeys = CollectionUtil
                .difference(new HashSet(oldSchema.propertyKeys()), new HashSet(newSchema.propertyKeys()));
        removedPropertyKeys.forEach(PropertyKeyInternal::remove);
    }

    /**
     * Matching is by name, so a label already in the old schema is left as is here and its changes
     * are handled by the later steps.
     */
    private void syncNewEdgeLabels(SchemaImpl oldSchema, SchemaImpl newSchema) {
        newSchema.edgeLabels().forEach(it -> {
            if (oldSchema.edgeLabel(it.name()) == null) {
                oldSchema.addEdgeLabel(it);
            }
        });
    }

    /**
     * Reconciles a label's partitions with its adjacencies: a partition and an adjacency that
     * share edge label and direction produce a DDL partition statement for the adjacency's other
     * label. Differences of both sets drive four passes: dropped partitions, added partitions,
     * dropped adjacencies and added adjacencies.
     */
    private void syncPvts(VertexLabelInternal oldDefinition, VertexLabelInternal newDefinition) {
        // Snapshots taken before the loops, so edits to oldDefinition below do not change which
        // pairs are visited.
        Set<? extends AdjacencyInternal> oldAdjacencies = new HashSet<>(oldDefinition.adjacencies());
        Set<? extends AdjacencyInternal> newAdjacencies = new HashSet<>(newDefinition.adjacencies());
        Set<? extends AdjacencyInternal> adjacenciesRemoved = CollectionUtil.difference(oldAdjacencies, newAdjacencies);
        Set<? extends AdjacencyInternal> adjacenciesAdded = CollectionUtil.difference(newAdjacencies, oldAdjacencies);

        Set<? extends VertexPartitionInternal> oldPartitions = new HashSet<>(oldDefinition.partitions());
        Set<? extends VertexPartitionInternal> newPartitions = new HashSet<>(newDefinition.partitions());
        Set<? extends VertexPartitionInternal> partitionsRemoved = CollectionUtil.difference(oldPartitions, newPartitions);
        Set<? extends VertexPartitionInternal> partitionsAdded = CollectionUtil.difference(newPartitions, oldPartitions);

        for (VertexPartitionInternal removedPartition : partitionsRemoved) {
            for (AdjacencyInternal adjacency : oldAdjacencies) {
                if (matchingPartition(removedPartition, adjacency)) {
                    // Drops the partition for each old adjacency it matched, along with the
                    // partition's edge indices, before forgetting the partition.
                    execute(ddl(keyspace).dropPartition(removedPartition, adjacency.otherLabel()));
                    syncDroppedEdgeIndices(oldDefinition, removedPartition);
                }
            }
            oldDefinition.removePartition(removedPartition);
        }

        for (VertexPartitionInternal addedPartition : partitionsAdded) {
            for (AdjacencyInternal adjacency : newAdjacencies) {
                if (matchingPartition(addedPartition, adjacency)) {
                    // The table id of the label's edge table is passed into the add-partition
                    // statement for that table.
                    final UUID tableId = dataStore.getTableId(keyspace,
                            QueryUtils.getTableName(addedPartition.vertexLabel(), RelationType.Category.EdgeLabel));
                    execute(ddl(keyspace).addPartition(adjacency.otherLabel(), addedPartition, tableId));
                    // Indexes the new partition with the edge indices the label already has;
                    // indices new in this run are handled by syncEdgeIndices, which then finds
                    // this partition.
                    syncAddedEdgeIndices(oldDefinition, addedPartition);
                }
            }
            oldDefinition.addPartition(addedPartition);
        }

        for (AdjacencyInternal removedAdjacency : adjacenciesRemoved) {
            // Pairs each removed adjacency with the partitions from the starting snapshot.
            for (VertexPartitionInternal partition : oldPartitions) {
                if (matchingPartition(partition, removedAdjacency)) {
                    execute(ddl(keyspace).dropPartition(partition, removedAdjacency.otherLabel()));
                    syncDroppedEdgeIndices(oldDefinition, partition);
                }
            }
        }

        for (AdjacencyInternal addedAdjacency : adjacenciesAdded) {
            // Uses the starting snapshot, not newPartitions: partitions added above were already
            // paired with every new adjacency, so pairing them again here is avoided.
            for (VertexPartitionInternal partition : oldPartitions) {
                if (matchingPartition(partition, addedAdjacency)) {
                    final UUID tableId = dataStore.getTableId(keyspace,
                            QueryUtils.getTableName(partition.vertexLabel(), RelationType.Category.EdgeLabel));
                    execute(ddl(keyspace).addPartition(addedAdjacency.otherLabel(), partition, tableId));
                    syncAddedEdgeIndices(oldDefinition, partition);
                }
            }
        }
    }

    /**
     * Issues one drop statement per direction TPHelper.proper yields for each edge index, scoped
     * to the given partition.
     */
    private void syncDroppedEdgeIndices(VertexLabelInternal oldDefinition, VertexPartitionInternal partition) {
        oldDefinition.edgeIndices().forEach(i -> {
            for (Direction direction : TPHelper.proper(i.direction())) {
                execute(ddl(keyspace).dropIndex(i, direction, Optional.of(partition)));
            }
        });
    }

    /**
     * Mirror of syncDroppedEdgeIndices: one add statement per index and direction, scoped to the
     * partition.
     */
    private void syncAddedEdgeIndices(VertexLabelInternal oldDefinition, VertexPartitionInternal partition) {
        oldDefinition.edgeIndices().forEach(i -> {
            for (Direction direction : TPHelper.proper(i.direction())) {
                execute(ddl(keyspace).addIndex(i, direction, Optional.of(partition)));
            }
        });
    }

    /**
     * A partition belongs to an adjacency only when both edge label and direction are equal; the
     * other vertex label plays no part in the match.
     */
    private boolean matchingPartition(VertexPartitionInternal partition, AdjacencyInternal adjacency) {
        return adjacency.edgeLabel().equals(partition.edgeLabel()) &&
                adjacency.direction().equals(partition.direction());
    }

    /**
     * Runs the consumer once per label name found in either schema. The old value is never null: a
     * label only in the new schema is first added to the old schema and the returned definition is
     * passed. A label only in the old schema is paired with the REMOVED sentinel.
     */
    private void syncVertexLabels(SchemaImpl oldSchema, SchemaImpl newSchema, BiConsumer<VertexLabelInternal, VertexLabelInternal> consumer) {
        Set<String> allVertexLabels = allVertexLabels(oldSchema, newSchema);

        for (String label : allVertexLabels) {
            VertexLabelInternal oldValue = oldSchema.vertexLabel(label);
            VertexLabelInternal newValue = newSchema.vertexLabel(label);

            if (oldValue == null) {
                oldValue = oldSchema.addVertexLabel(newValue);
            }

            if (newValue == null) {
                newValue = REMOVED;
            }

            consumer.accept(oldValue, newValue);
        }
    }

    private Set<String> allVertexLabels(SchemaImpl oldSchema, SchemaImpl newSchema) {
        // Collecting into a Set merges names present in both schemas, so each label is visited
        // once.
        return Stream.concat(oldSchema.vertexLabels().stream().map(vl -> vl.name()),
                newSchema.vertexLabels().stream().map(vl -> vl.name())).collect(Collectors.toSet());
    }

    private void syncRemovedVertexLabels(VertexLabelInternal oldDefinition, VertexLabelInternal newDefinition) {
        // Identity comparison with the sentinel marks a label absent from the new schema.
        if (newDefinition == REMOVED) {
            removeVertexLabel(oldDefinition, newDefinition);
        }
    }

    private void syncNewPropertyKeys(SchemaImpl oldSchema, SchemaImpl newSchema) {
        newSchema.propertyKeys().forEach(it -> {
            // Adds by name only when absent; keys already known keep their old definition here.
            if (oldSchema.propertyKey(it.name()) == null) {
                oldSchema.addPropertyKey(it);
            }
        });
    }

    /**
     * Runs only for labels just added to the old schema by syncVertexLabels. It creates the
     * property table and the edge table from the new definition and registers the new definition's
     * property keys on the old one.
     */
    private void addVertexLabel(VertexLabelInternal oldDefinition, VertexLabelInternal newDefinition) {
        if (oldDefinition.isNew()) {
            execute(ddl(keyspace).createTable(newDefinition, RelationType.Category.PropertyKey));
            execute(ddl(keyspace).createTable(newDefinition, RelationType.Category.EdgeLabel));
            newDefinition.propertyKeys().forEach(p ->
                    oldDefinition.addPropertyKey(p.name()));
        }
    }

    /**
     * Column sync runs first, then both of the label's tables are dropped, and only then is the
     * old definition marked removed.
     */
    private void removeVertexLabel(VertexLabelInternal oldDefinition, VertexLabelInternal newDefinition) {
        modifyVertexLabel(oldDefinition, newDefinition);
        execute(ddl(keyspace).dropTable(oldDefinition, RelationType.Category.PropertyKey));
        execute(ddl(keyspace).dropTable(oldDefinition, RelationType.Category.EdgeLabel));
        oldDefinition.remove();
    }

    /**
     * Runs the add-column sync for both table categories against the given new definition.
     */
    private void modifyVertexLabel(VertexLabelInternal oldDefinition, VertexLabelInternal newDefinition) {
        syncAddedLabelPropertyKeys(oldDefinition, newDefinition, RelationType.Category.PropertyKey);
        syncAddedLabelPropertyKeys(oldDefinition, newDefinition, RelationType.Category.EdgeLabel);
    }

    /**
     * Compared as whole collections; on any difference the old configs are replaced by copies
     * bound to oldDefinition, and the label is marked mutated.
     */
    private void syncCacheConfig(VertexLabelInternal oldDefinition, VertexLabelInternal newDefinition) {

        if (!oldDefinition.cacheConfigs().equals(newDefinition.cacheConfigs())) {
            oldDefinition.setMutated();
            oldDefinition.cacheConfigs().clear();
            newDefinition.cacheConfigs().forEach(c ->
                    oldDefinition.cacheConfigs().add(new CacheConfigImpl(oldDefinition, c)));
        }
    }

    /**
     * Only adds to the old definition; edge labels and adjacencies absent from the new definition
     * are not removed here.
     */
    private void syncRegistrations(VertexLabelInternal oldDefinition, VertexLabelInternal newDefinition) {
        for (EdgeLabelInternal edgeLabel : newDefinition.edgeLabels()) {
            oldDefinition.addEdgeLabel(edgeLabel);
        }

        for (AdjacencyInternal adjacency : newDefinition.adjacencies()) {
            oldDefinition.addAdjacency(adjacency.edgeLabel(), adjacency.direction(), adjacency.otherLabel());
        }

        for (CacheConfigImpl cacheConfig : newDefinition.cacheConfigs()) {
            // Property caches set the property cache time; typed caches set an edge cache time for
            // their edge label's name; any other config sets the general edge cache time.
            if (cacheConfig.isPropertyCache()) {
                oldDefinition.setPropertyCacheTime(cacheConfig.cacheTime());
            } else if (cacheConfig.isTypedCache()) {
                oldDefinition.setEdgeCacheTime(cacheConfig.cacheTime(), cacheConfig.edgeLabel().name());
            } else {
                oldDefinition.setEdgeCacheTime(cacheConfig.cacheTime());
            }
        }
    }

    /**
     * Removed indices are dropped before added ones are created, each with its DDL statement
     * executed first and the old definition updated after.
     */
    private void syncPropertyIndices(VertexLabelInternal oldDefinition, VertexLabelInternal newDefinition) {
        Set<? extends PropertyIndexInternal> indicesRemoved = CollectionUtil.difference(oldDefinition.propertyIndices(), newDefinition.propertyIndices());
        Set<? extends PropertyIndexInternal> indicesAdded = CollectionUtil.difference(newDefinition.propertyIndices(), oldDefinition.propertyIndices());
        for (PropertyIndexInternal index : indicesRemoved) {
            execute(ddl(keyspace).dropIndex(index));
            oldDefinition.removeIndex(index);
        }
        for (PropertyIndexInternal index : indicesAdded) {
            execute(ddl(keyspace).addIndex(index));
            oldDefinition.addIndex(index);
        }
    }

    /**
     * Vertex indices are matched by name, so an index whose definition changed under the same name
     * is updated in place instead of being dropped and recreated.
     */
    private void syncVertexIndices(final VertexLabelInternal oldDefinition, final VertexLabelInternal newDefinition) {

        final Set<String> oldIndexNames = oldDefinition.vertexIndices().stream()
                .map(Named::name)
                .collect(Collectors.toSet());
        final Set<String> newIndexNames = newDefinition.vertexIndices().stream()
                .map(Named::name)
                .collect(Collectors.toSet());

        final Set<String> indicesRemoved = CollectionUtil.difference(oldIndexNames, newIndexNames);
        final Set<String> indicesAdded = CollectionUtil.difference(newIndexNames, oldIndexNames);
        final Set<String> indicesRetained = Sets.intersection(oldIndexNames, newIndexNames);

        for (String indexName : indicesRemoved) {
            logger.debug("Dropping index {}...", indexName);
            // get() cannot fail: the name came from this same definition's indices.
            final VertexIndexInternal index = oldDefinition.vertexIndices().stream()
                    .filter(idx -> idx.name().equals(indexName))
                    .findFirst()
                    .get();
            Statement statement = ddl(keyspace).dropIndex(index);
            // The builder may return null for an index needing no statement; the index is still
            // removed from the definition.
            if (statement != null) {
                execute(statement);
            }
            oldDefinition.removeIndex(index);
        }

        for (String indexName : indicesAdded) {
            logger.debug("Adding index {}...", indexName);
            final VertexIndexInternal index = newDefinition.vertexIndices().stream()
              .filter(idx -> idx.name().equals(indexName))
              .findFirst()
              .get();

            Statement statement = ddl(keyspace).addIndex(index);
            if (statement != null) {
                execute(statement);
            }

            oldDefinition.addIndex(index);
        }

        // Names present on both sides are compared deeply; equal indices are left alone.
        for (String indexName : indicesRetained) {
            logger.debug("Updating index {}...", indexName);
            // compare the index
            final VertexIndexInternal oldIndex = oldDefinition.vertexIndices().stream()
                    .filter(idx -> idx.name().equals(indexName))
                    .findFirst()
                    .get();
            final VertexIndexInternal newIndex = newDefinition.vertexIndices().stream()
                    .filter(idx -> idx.name().equals(indexName))
                    .findFirst()
                    .get();

            // Property keys added to this label earlier in the run, looked up by the index's
            // vertex label, are passed so the update statement can take them into account.
            final Collection<? extends PropertyKeyInternal> newPropertyKeys =
                    addedPropertyKeysByVertexLabel.get(oldIndex.vertexLabel());
            if (!oldIndex.deepEquals(newIndex)) {
                // Only search indices support in-place updates; any other changed index type
                // throws IllegalStateException and aborts the migration.
                Preconditions.checkState(newIndex instanceof SearchVertexIndexImpl);
                Statement statement = ddl(keyspace).updateIndex(oldIndex, newIndex, newPropertyKeys);
                if(null != statement) {
                    execute(statement);
                }
                oldDefinition.updateIndex((SearchVertexIndexImpl) newIndex);
            }
        }
    }

    /**
     * CQL statements run at QUORUM without waiting for schema agreement; Solr statements use
     * standard options. A null or any other statement type is ignored, because instanceof is false
     * for it.
     */
    private void execute(Statement statement) {
        if (statement instanceof CqlStatement) {
            dataStore.execute(CqlStatement.Options.rows()
                    .consistency(ConsistencyLevel.QUORUM).waitForSchemaAgreement(false), (CqlStatement) statement);
        } else if (statement instanceof SolrStatement) {
            dataStore.execute(SolrStatement.Options.std(), (SolrStatement) statement);
        }
    }

    /**
     * Each removed or added edge index gets one statement per direction for the base table, plus
     * one for the matching partition when the label has one. Partitions created in this run by
     * syncPvts are already on oldDefinition and are found here.
     */
    private void syncEdgeIndices(VertexLabelInternal oldDefinition, VertexLabelInternal newDefinition) {
        Set<? extends EdgeIndexInternal> indicesRemoved = CollectionUtil.difference(oldDefinition.edgeIndices(), newDefinition.edgeIndices());
        Set<? extends EdgeIndexInternal> indicesAdded = CollectionUtil.difference(newDefinition.edgeIndices(), oldDefinition.edgeIndices());
        for (EdgeIndexInternal removedIndex : indicesRemoved) {
            for (Direction direction : TPHelper.proper(removedIndex.direction())) {
                execute(ddl(keyspace).dropIndex(removedIndex, direction, Optional.empty()));
                // Looked up by the index's own direction, not the loop direction, so the same
                // partition is used for every expanded direction.
                final Optional<VertexPartitionInternal> partition =
                        oldDefinition.partitionExists(removedIndex.edgeLabel(), removedIndex.direction(), true);
                if (partition.isPresent()) {
                    execute(ddl(keyspace).dropIndex(removedIndex, direction, partition));
                }
            }
            // The definition is updated only after all of the index's directions are handled.
            oldDefinition.removeIndex(removedIndex);
        }
        for (EdgeIndexInternal addedIndex : indicesAdded) {
            for (Direction direction : TPHelper.proper(addedIndex.direction())) {
                execute(ddl(keyspace).addIndex(addedIndex, direction, Optional.empty()));
                final Optional<VertexPartitionInternal> partition =
                        oldDefinition.partitionExists(addedIndex.edgeLabel(), addedIndex.direction(), true);
                if (partition.isPresent()) {
                    execute(ddl(keyspace).addIndex(addedIndex, direction, partition));
                }
            }
            oldDefinition.addIndex(addedIndex);
        }
    }

    /**
     * Adds missing columns for both the property table and the edge table of the label.
     */
    private void syncAddedLabelPropertyKeys(VertexLabelInternal oldDefinition, VertexLabelInternal newDefinition) {
        syncAddedLabelPropertyKeys(oldDefinition, newDefinition, RelationType.Category.PropertyKey);
        syncAddedLabelPropertyKeys(oldDefinition, newDefinition, RelationType.Category.EdgeLabel);
    }

    private void syncAddedLabelPropertyKeys(VertexLabelInternal oldDefinition, VertexLabelInternal newDefinition, RelationType.Category category) {
        // Columns of the given category are filtered with Column.Type.NONE on both sides, and only
        // those in the new definition but not the old are processed.
        Set<Column<?>> columnsAdded = CollectionUtil.difference(newDefinition.columns(category).filter(Column.Type.NONE), oldDefinition.columns(category).filter(Column.Type.NONE));
        for (Column<?> column : columnsAdded) {
            // Add added columns to cassandra table if missing
            if (!dataStore.columnExists(keyspace, QueryUtils.getTableName(newDefinition.name(), category), column.name())) {
                execute(ddl(keyspace).addColumn(newDefinition, category, column));
            }
            // Register the property key on the vertex label as well
            if(category.isPropertyKey()) {
                // The key name is derived from the column name; the key is expected to be in the
                // old schema already because syncNewPropertyKeys ran first.
                final PropertyKeyInternal propertyKey = oldDefinition.schema().propertyKey(ColumnDefinitions.nameFromProperty(column.name()));
                oldDefinition.addPropertyKey(propertyKey.name());
                // Records the key for syncVertexIndices, which runs later in the same change.
                addedPropertyKeysByVertexLabel.put(oldDefinition, propertyKey);
            }
        }
    }

    /**
     * Edge-table columns are handled before property-table columns.
     */
    private void syncRemovedLabelPropertyKeys(VertexLabelInternal oldDefinition, VertexLabelInternal newDefinition) {
        syncRemovedLabelPropertyKeys(oldDefinition, newDefinition, RelationType.Category.EdgeLabel);
        syncRemovedLabelPropertyKeys(oldDefinition, newDefinition, RelationType.Category.PropertyKey);
    }

    /**
     * Drops columns present in the old definition but not the new one, checking the live table
     * first, and unregisters the matching property key for property-table columns.
     */
    private void syncRemovedLabelPropertyKeys(VertexLabelInternal oldDefinition, VertexLabelInternal newDefinition, RelationType.Category category) {
        Set<Column<?>> columnsRemoved = CollectionUtil.difference(oldDefinition.columns(category).filter(Column.Type.NONE), newDefinition.columns(category).filter(Column.Type.NONE));
        // Skipped for labels being removed, since their whole tables are dropped later in
        // syncRemovedVertexLabels.
        if(!newDefinition.isRemoved()) {
            for (Column<?> column : columnsRemoved) {
                // Drop removed columns from cassandra table if present
                if (dataStore.columnExists(keyspace, QueryUtils.getTableName(oldDefinition.name(), category), column.name())) {
                    execute(ddl(keyspace).dropColumn(oldDefinition, category, column));
                }
                if (category.isPropertyKey()) {
                    oldDefinition.removePropertyKey(
                            oldDefinition.schema().propertyKey(ColumnDefinitions.nameFromProperty(column.name())));
                }
            }
        }
    }
}
