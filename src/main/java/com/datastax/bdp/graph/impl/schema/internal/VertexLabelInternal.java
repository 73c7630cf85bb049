/*
 * Internal vertex label that owns property keys, id keys, partitions, vertex, edge and property
 * indices, edge labels and adjacencies, and lets callers add and remove each of them. It exposes
 * column containers for the id columns and for each relation category, and finds a partition for
 * an edge label and direction.
 */
package com.datastax.bdp.graph.impl.schema.internal;

import com.datastax.bdp.graph.api.model.VertexLabel;
import com.datastax.bdp.graph.impl.schema.CacheConfigImpl;
import com.datastax.bdp.graph.impl.schema.ColumnContainer;
import com.datastax.bdp.graph.impl.schema.SearchVertexIndexImpl;
import com.datastax.bdp.graph.impl.schema.VertexPartitionInternal;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.tinkerpop.gremlin.structure.Direction;

/**
 * Vertex label
 *
 * @see VertexLabel
 */
public interface VertexLabelInternal extends
    VertexLabel, SchemaElementInternal, SchemaType, PropertyKeyContainer {

  /**
   * Looks up one vertex index by name among vertexIndices.
   */
  @Override
  VertexIndexInternal vertexIndex(String indexName);

  @Override
  List<? extends VertexPartitionInternal> partitions();

  @Override
  Set<? extends VertexIndexInternal> vertexIndices();

  @Override
  Set<? extends EdgeIndexInternal> edgeIndices();

  @Override
  Set<? extends PropertyIndexInternal> propertyIndices();

  @Override
  Set<? extends EdgeLabelInternal> edgeLabels();

  @Override
  Set<? extends IdPropertyKeyInternal> idPropertyKeys();

  void addEdgeLabel(EdgeLabelInternal edgeLabel);

  /**
   * An adjacency is given by an edge label, its direction as seen from this label, and the vertex
   * label at the other end, matching AdjacencyInternal.otherLabel.
   */
  void addAdjacency(EdgeLabelInternal edgeLabel, Direction direction, VertexLabelInternal other);

  void addAdjacencyInternal(
      EdgeLabelInternal edgeLabel, Direction direction, VertexLabelInternal other);

  /**
   * Takes the same three arguments as the add methods, so a check can be made for the exact
   * adjacency about to be added.
   */
  void checkAdjacency(
      EdgeLabelInternal edgeLabel, Direction direction, VertexLabelInternal other);

  ColumnContainer idColumns();

  /**
   * Returns an empty Optional when no partition matches the edge label, direction and allowNew flag.
   */
  Optional<VertexPartitionInternal> partitionExists(
      EdgeLabelInternal label, Direction direction, boolean allowNew);

  /**
   * The category may be PropertyKey, EdgeLabel or the Relation wildcard.
   */
  ColumnContainer columns(RelationType.Category category);

  void remove();

  /**
   * Removal is overloaded by index kind, so the static type of the argument picks the collection
   * that is updated.
   */
  void removeIndex(VertexIndexInternal index);

  void removeIndex(EdgeIndexInternal index);

  void removeIndex(PropertyIndexInternal index);

  void removeEdgeLabel(EdgeLabelInternal edgeLabel);

  @Override
  Optional<Duration> ttl();

  @Override
  Set<CacheConfigImpl> cacheConfigs();

  @Override
  Set<? extends AdjacencyInternal> adjacencies();

  /**
   * Adding is overloaded by index kind in the same way; updateIndex takes only a search vertex
   * index.
   */
  void addIndex(VertexIndexInternal index);

  void updateIndex(SearchVertexIndexImpl index);

  void addIndex(PropertyIndexInternal index);

  void addIndex(EdgeIndexInternal index);

  /**
   * Partitions, returned by partitions() as an ordered list, are added and removed one at a time.
   */
  void removePartition(VertexPartitionInternal partition);

  void addPartition(VertexPartitionInternal partition);
}
