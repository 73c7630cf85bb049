/*
 * Index over one relation type of a vertex label in one direction, keyed by internal indexed
 * property keys, and able to remove itself.
 */
package com.datastax.bdp.graph.impl.schema.internal;

import com.datastax.bdp.graph.api.Named;

import java.util.Set;

import org.apache.tinkerpop.gremlin.structure.Direction;

/**
 * Relation index
 */
public interface RelationIndex extends Named, IndexInternal {

  @Override
  Set<? extends IndexedPropertyKeyInternal> propertyKeys();

  RelationType relationType();

  Direction direction();

  @Override
  VertexLabelInternal vertexLabel();

  void remove();
}
