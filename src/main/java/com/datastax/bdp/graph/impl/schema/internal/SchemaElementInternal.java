/*
 * Base of every internal schema element: parent link, owning schema, id, and the mutated, new and
 * removed state queries.
 */
package com.datastax.bdp.graph.impl.schema.internal;

public interface SchemaElementInternal {

  SchemaElementInternal parent();

  SchemaInternal schema();

  SchemaIdInternal id();

  /**
   * reset clears what setMutated records; isNew and isRemoved are separate states.
   */
  void setMutated();

  void reset();

  boolean isMutated();

  boolean isNew();

  boolean isRemoved();
}
