/*
 * Internal index bound to one vertex label over a set of indexed property keys, which answers
 * whether it can serve a predicate on a given key.
 */
package com.datastax.bdp.graph.impl.schema.internal;

import com.datastax.bdp.graph.api.model.IndexedPropertyKey;
import com.datastax.bdp.graph.api.property.DsegPredicate;
import com.datastax.bdp.graph.impl.schema.IndexedPropertyKeyImpl;

import java.util.LinkedHashSet;
import java.util.Set;

public interface IndexInternal extends SchemaElementInternal {

  VertexLabelInternal vertexLabel();

  Set<? extends IndexedPropertyKey> propertyKeys();

  boolean supports(PropertyKeyInternal propertyKey, DsegPredicate predicate);

  /**
   * Rebuilds each key as a new IndexedPropertyKeyImpl with this index as its first constructor
   * argument, and keeps the input order through a LinkedHashSet; an empty input gives an empty
   * set.
   */
  default Set<IndexedPropertyKeyInternal> cloneKeys(
      Set<? extends IndexedPropertyKeyInternal> propertyKeys) {

    LinkedHashSet<IndexedPropertyKeyInternal> newKeys = new LinkedHashSet<>();
    propertyKeys.forEach(p -> newKeys.add(new IndexedPropertyKeyImpl(this, p)));
    return newKeys;
  }
}
