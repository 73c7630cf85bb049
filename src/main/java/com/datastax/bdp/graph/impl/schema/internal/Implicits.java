/*
 * Gives the schema's predefined property keys, one accessor each, such as vertex existence, id,
 * label, key, value, timestamp, ttl and the out and in keys, plus lookup by name or schema id.
 */
package com.datastax.bdp.graph.impl.schema.internal;

import com.datastax.bdp.graph.impl.schema.PredefinedPropertyKey;

/**
 * Gives access to implicit core property keys.
 */
public interface Implicits {

  PredefinedPropertyKey vertexExists();

  PredefinedPropertyKey id();

  PredefinedPropertyKey temporaryId();

  PredefinedPropertyKey localRelationId();

  PredefinedPropertyKey label();

  PredefinedPropertyKey key();

  PredefinedPropertyKey relationType();

  PredefinedPropertyKey value();

  PredefinedPropertyKey adjacentId();

  PredefinedPropertyKey timestamp();

  PredefinedPropertyKey ttl();

  PredefinedPropertyKey score();

  PredefinedPropertyKey type();

  /**
   * Both lookups return predefined keys only; user-defined keys are looked up through the schema
   * instead.
   */
  PredefinedPropertyKey byName(String name);

  PredefinedPropertyKey byId(SchemaIdInternal id);

  PredefinedPropertyKey outKey();

  PredefinedPropertyKey inKey();
}
