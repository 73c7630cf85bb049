package com.datastax.bdp.graph.impl.schema.internal;

import com.datastax.bdp.graph.api.id.SchemaId;

/* In graph schema, every element is described by an id */
public interface SchemaIdInternal extends SchemaId {

  int getId();

  /**
   * Id kinds: only vertex labels are told apart from all other elements.
   */
  enum Type {
    VertexLabel,
    Other
  }
}
