package com.datastax.bdp.graph.impl.schema.internal;

/**
 * Factory for generating ids for schema elements
 */
public interface SchemaIdFactory {

  /**
   * Creates a new id for the given kind, VertexLabel or Other.
   */
  SchemaIdInternal create(SchemaIdInternal.Type type);
}
