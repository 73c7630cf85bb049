/*
 * Narrows an adjacency's edge label and the vertex label at its other end to their internal schema
 * types.
 */
package com.datastax.bdp.graph.impl.schema.internal;

import com.datastax.bdp.graph.api.model.Adjacency;

public interface AdjacencyInternal extends Adjacency, SchemaElementInternal {

  @Override
  EdgeLabelInternal edgeLabel();

  @Override
  VertexLabelInternal otherLabel();
}
