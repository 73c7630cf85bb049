/*
 * Internal edge index whose relation type is always its own edge label, supplied by the default
 * relationType.
 */
package com.datastax.bdp.graph.impl.schema.internal;

import com.datastax.bdp.graph.api.model.EdgeIndex;

/**
 * Edge index
 * @see EdgeIndex
 */
public interface EdgeIndexInternal extends EdgeIndex, RelationIndex {

  @Override
  EdgeLabelInternal edgeLabel();

  @Override
  default RelationType relationType() {
    return edgeLabel();
  }
}
