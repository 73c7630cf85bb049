/*
 * Schema element that holds property keys and supports lookup by name or schema id, adding,
 * removing and get-or-create.
 */
package com.datastax.bdp.graph.impl.schema.internal;

import com.datastax.bdp.gcore.datastore.BasicValueTypeInternal;
import com.datastax.bdp.gcore.datastore.ValueTypeInternal;
import com.datastax.bdp.graph.api.model.Cardinality;

import java.util.Set;

public interface PropertyKeyContainer extends SchemaElementInternal {

  Set<? extends PropertyKeyInternal> propertyKeys();

  PropertyKeyInternal propertyKey(String name);

  PropertyKeyInternal getOrCreatePropertyKey(
      Cardinality cardinality, String name, ValueTypeInternal valueType);

  /**
   * Converts the Java class with BasicValueTypeInternal.getValueTypeFor and delegates, so
   * class-based and value-type-based callers share one get-or-create path; the conversion runs
   * even when the key already exists.
   */
  default PropertyKeyInternal getOrCreatePropertyKey(
      Cardinality cardinality, String name, Class<?> type) {

    return getOrCreatePropertyKey(
        cardinality, name, BasicValueTypeInternal.getValueTypeFor(type));
  }

  PropertyKeyInternal addPropertyKey(String name);

  PropertyKeyInternal propertyKey(SchemaIdInternal id);

  void removePropertyKey(PropertyKeyInternal propertyKey);
}
