/*
 * Internal property key that maps to datastore columns for vertex and relation storage, converts
 * values and query conditions, and finds attached validators by class.
 */
package com.datastax.bdp.graph.impl.schema.internal;

import com.datastax.bdp.gcore.datastore.Column;
import com.datastax.bdp.gcore.datastore.ValueTypeInternal;
import com.datastax.bdp.graph.api.model.PropertyKey;
import com.datastax.bdp.graph.impl.schema.PropertyKeyImpl;

import java.util.Optional;

public interface PropertyKeyInternal extends PropertyKey, RelationType {

  @Override
  ValueTypeInternal dataType();

  Column<?> getVertexColumn();

  Column<?> getRelationColumn();

  Column<?> getColumn(Category category);

  /**
   * Throws IllegalArgumentException for a value it cannot convert.
   */
  Object convert(Object value) throws IllegalArgumentException;

  Object convertCondition(Object value) throws IllegalArgumentException;

  <T extends Validator<?>> Optional<T> getValidator(Class<T> validatorClass);

  /**
   * Each call builds a new PropertyKeyImpl sharing this key's parent, id, data type, ttl,
   * cardinality and validators. TinkerPop's T.value token is passed in the name position.
   */
  default PropertyKeyInternal asValue() {
    return new PropertyKeyImpl(
        parent(),
        id(),
        org.apache.tinkerpop.gremlin.structure.T.value,
        dataType(),
        ttl(),
        cardinality(),
        validators());
  }
}
