package com.datastax.bdp.graph.impl.schema.internal;

import com.datastax.bdp.graph.api.model.VertexIndex;
import com.datastax.bdp.graph.api.property.DsegPredicate;

import java.util.Set;

/**
 * Common interface for vertex index implementations
 */
public interface VertexIndexDefinition {

  VertexIndex.Type getType();

  VertexLabelInternal vertexLabel();

  Set<? extends IndexedPropertyKeyInternal> propertyKeys();

  /**
   * Whether this index can serve the predicate on the given key.
   */
  boolean supports(PropertyKeyInternal propertyKey, DsegPredicate predicate);

  /**
   * Defaults to true; implementations may override this to report an inactive index.
   */
  default boolean isActive() {
    return true;
  }
}
