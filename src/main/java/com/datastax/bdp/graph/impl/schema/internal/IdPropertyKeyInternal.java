/*
 * Internal id property key, of the kind a vertex label returns from idPropertyKeys, with getType
 * narrowed to the id-key type.
 */
package com.datastax.bdp.graph.impl.schema.internal;

import com.datastax.bdp.graph.api.model.IdPropertyKey;

public interface IdPropertyKeyInternal extends IdPropertyKey, PropertyKeyInternal {

  @Override
  IdPropertyKey.Type getType();
}
