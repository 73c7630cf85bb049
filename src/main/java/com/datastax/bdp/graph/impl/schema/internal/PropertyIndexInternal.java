/*
 * Internal property index whose relation type is its property key and whose direction is fixed at
 * OUT, the same default the PropertyKey category uses.
 */
package com.datastax.bdp.graph.impl.schema.internal;

import com.datastax.bdp.graph.api.model.PropertyIndex;

import java.util.Set;

import org.apache.tinkerpop.gremlin.structure.Direction;

/**
 * Property index
 * @see PropertyIndex
 */
public interface PropertyIndexInternal extends PropertyIndex, RelationIndex {

  @Override
  default RelationType relationType() {
    return propertyKey();
  }

  /**
   * Fixed: a property index never reports IN or BOTH.
   */
  @Override
  default Direction direction() {
    return Direction.OUT;
  }

  @Override
  Set<? extends IndexedPropertyKeyInternal> propertyKeys();

  @Override
  VertexLabelInternal vertexLabel();

  @Override
  PropertyKeyInternal propertyKey();
}
