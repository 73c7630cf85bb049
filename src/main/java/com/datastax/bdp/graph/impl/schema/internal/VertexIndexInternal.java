package com.datastax.bdp.graph.impl.schema.internal;

import com.datastax.bdp.graph.api.model.VertexIndex;

import java.time.Duration;

/**
 * Vertex index
 *
 * @see VertexIndex
 *
 */
public interface VertexIndexInternal extends VertexIndex, IndexInternal, VertexIndexDefinition {

  Duration getCacheTime();

  /**
   * Returns whether the indexed key was added.
   */
  boolean addPropertyKey(IndexedPropertyKeyInternal indexedKey);

  /**
   * Vertex indexes are non-unique unless an implementation overrides this default.
   */
  @Override
  default boolean isUnique() {
    return false;
  }

  /**
   * Compares this index to other index. Instead of standard equals this method performs deep
   * comparison.
   */
  boolean deepEquals(VertexIndexInternal other);

  String getBackendName();
}
