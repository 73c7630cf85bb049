/*
 * Internal edge label that is a relation type with a directionality. Its nested builder overrides
 * each setter to return the internal builder type, so a chain ends in add() with an internal
 * label.
 */
package com.datastax.bdp.graph.impl.schema.internal;

import com.datastax.bdp.graph.api.model.Cardinality;
import com.datastax.bdp.graph.api.model.EdgeLabel;

import java.time.Duration;

public interface EdgeLabelInternal extends EdgeLabel, RelationType {

  @Override
  Directionality directionality();

  /**
   * Covariant overrides only: cardinality and ttl take the same arguments as the public builder
   * but type the chain as EdgeLabelInternal.Builder.
   */
  interface Builder extends EdgeLabel.Builder {

    @Override
    EdgeLabelInternal.Builder cardinality(Cardinality cardinality);

    @Override
    EdgeLabelInternal.Builder ttl(Duration ttl);

    /**
     * Builds and returns the EdgeLabel definition.
     *
     * @return <code>EdgeLabelInternal</code>
     */
    @Override
    EdgeLabelInternal add();
  }
}
