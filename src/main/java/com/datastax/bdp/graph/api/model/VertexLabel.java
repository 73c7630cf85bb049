/*
 * Describes a vertex label in the schema: lookups of its vertex, edge and property indices by
 * name, sets of its indices, id keys, edge labels, adjacencies and cache settings, and its
 * partitions as a list. Changes go either through builders for indices, partitions and the label
 * itself, each finished by add(), or through direct calls that add an adjacency or set property
 * and edge cache times. The label's own builder takes partition and clustering keys and a time to
 * live before add().
 */
package com.datastax.bdp.graph.api.model;

import com.datastax.bdp.graph.api.Named;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.tinkerpop.gremlin.structure.Direction;

/**
 * A vertex label with its id keys, indices, partitions, adjacencies and cache settings.
 */
public interface VertexLabel extends Named {

    VertexIndex vertexIndex(String name);

    EdgeIndex edgeIndex(String name);

    PropertyIndex propertyIndex(String name);

    List<? extends VertexPartition> partitions();

    Set<? extends VertexIndex> vertexIndices();

    Set<? extends EdgeIndex> edgeIndices();

    Set<? extends PropertyIndex> propertyIndices();

    Set<? extends IdPropertyKey> idPropertyKeys();

    Set<? extends EdgeLabel> edgeLabels();

    Set<? extends Adjacency> adjacencies();

    Set<?> cacheConfigs();

    Optional<Duration> ttl();

    VertexIndex.Builder buildVertexIndex(String name);

    EdgeIndex.Builder buildEdgeIndex(String name, String edgeLabel);

    PropertyIndex.Builder buildPropertyIndex(String name, String propertyKey);

    VertexPartition.Builder buildPartition(String edgeLabel, Direction direction);

    void addAdjacency(String edgeLabel, Direction direction, String adjacentVertexLabel);

    boolean hasStandardId();

    void setPropertyCacheTime(Duration cacheTime);

    void setEdgeCacheTime(Duration cacheTime, String... edgeLabels);

    interface Builder {
        Builder partitionKey(String... propertyKeys);

        Builder clusteringKey(String... propertyKeys);

        Builder ttl(Duration ttl);

        VertexLabel add();
    }
}
