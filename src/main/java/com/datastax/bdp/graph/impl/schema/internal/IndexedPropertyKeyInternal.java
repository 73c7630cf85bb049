/*
 * Internal indexed property key that carries an index option. The static difference compares two
 * key sets with the option counted. Both sets are wrapped in comparison wrappers first, so a key
 * that is present in both but has a different option still shows up in the result.
 */
package com.datastax.bdp.graph.impl.schema.internal;

import com.datastax.bdp.gcore.util.CollectionUtil;
import com.datastax.bdp.graph.api.model.IndexedPropertyKey;
import com.datastax.bdp.graph.impl.schema.IndexOptionInternal;
import com.datastax.bdp.graph.impl.schema.IndexedPropertyKeyImpl;

import java.util.Set;
import java.util.stream.Collectors;

public interface IndexedPropertyKeyInternal extends IndexedPropertyKey, PropertyKeyInternal {

  @Override
  IndexOptionInternal getIndexOption();

  static Set<? extends IndexedPropertyKeyInternal> difference(
      Set<? extends IndexedPropertyKeyInternal> set1,
      Set<? extends IndexedPropertyKeyInternal> set2) {
    // Each key is rebuilt with its own parent, so wrapping keeps each key's parent.
    Set<IndexedPropertyKeyInternal> c1 =
        set1.stream().map(o -> new IndexedPropertyKeyInternalComparisonWrapper(o))
            .collect(Collectors.toSet());
    Set<IndexedPropertyKeyInternal> c2 =
        set2.stream().map(o -> new IndexedPropertyKeyInternalComparisonWrapper(o))
            .collect(Collectors.toSet());
    // CollectionUtil.difference receives the wrapped sets, so whatever it returns holds wrappers
    // rather than the caller's original key objects.
    return CollectionUtil.difference(c1, c2);
  }

  /**
   * Widens equality only in equals; hashCode is inherited, so two keys that differ only in index
   * option share a hash and collide in the set, and equals then tells them apart.
   */
  class IndexedPropertyKeyInternalComparisonWrapper extends IndexedPropertyKeyImpl {

    public IndexedPropertyKeyInternalComparisonWrapper(IndexedPropertyKeyInternal propertyKey) {
      super(propertyKey.parent(), propertyKey);
    }

    @Override
    public boolean equals(Object o) {
      // The cast relies on super.equals having accepted o; with equal keys, an option change makes
      // equals false.
      return super.equals(o) && getIndexOption()
          .equals(((IndexedPropertyKeyInternal) o).getIndexOption());
    }
  }
}
