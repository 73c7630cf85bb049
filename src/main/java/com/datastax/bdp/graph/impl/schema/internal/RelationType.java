/*
 * Common internal view of property keys and edge labels: a named schema element with an id,
 * optional ttl, cardinality and category that can itself hold property keys. Category tells the
 * two kinds apart and adds the Relation wildcard for matching.
 */
package com.datastax.bdp.graph.impl.schema.internal;

import com.datastax.bdp.gcore.datastore.ValueTypeInternal;
import com.datastax.bdp.graph.api.Named;
import com.datastax.bdp.graph.api.model.Cardinality;

import java.time.Duration;
import java.util.Optional;

import org.apache.tinkerpop.gremlin.structure.Direction;

public interface RelationType extends Named, SchemaElementInternal, SchemaType, PropertyKeyContainer {

  enum Category {

    PropertyKey, // represents a PropertyKey
    EdgeLabel, // represents a EdgeLabel
    Relation; // represents any Relation (a PropertyKey or EdgeLabel)

    public boolean isPropertyKey() {
      return this == PropertyKey;
    }

    public boolean isEdgeLabel() {
      return this == EdgeLabel;
    }

    /**
     * Only the two concrete kinds are proper. The default branch throws AssertionError for any
     * constant that lacks a case here.
     */
    public boolean isProper() {
      switch (this) {
        case PropertyKey:
        case EdgeLabel:
          return true;
        case Relation:
          return false;
        default:
          throw new AssertionError("Unrecognized type: " + this);
      }
    }

    /**
     * Relation falls to the default and throws AssertionError, so callers must pass a proper
     * category. A property key gives OUT and an edge label gives BOTH.
     */
    public Direction defaultDirection() {
      switch (this) {
        case PropertyKey:
          return Direction.OUT;
        case EdgeLabel:
          return Direction.BOTH;
        default:
          throw new AssertionError("Unsupported type: " + this);
      }
    }

    /**
     * Relation, the wildcard, matches every relation; the other categories match their own kind.
     */
    public boolean evaluate(RelationType relation) {
      // For example, PropertyKey.evaluate on an edge label is false, while Relation.evaluate on it
      // is true.
      return this == Relation || relation.category() == this;
    }
  }

  @Override
  SchemaIdInternal id();

  Optional<Duration> ttl();

  Cardinality cardinality();

  Category category();

  /**
   * Both name-only overloads fix cardinality to Single and forward to the PropertyKeyContainer
   * methods.
   */
  default PropertyKeyInternal getOrCreatePropertyKey(String name, ValueTypeInternal type) {

    return getOrCreatePropertyKey(Cardinality.Single, name, type);
  }

  default PropertyKeyInternal getOrCreatePropertyKey(String name, Class<?> type) {

    return getOrCreatePropertyKey(Cardinality.Single, name, type);
  }

  /**
   * Relation types are visible and physical unless an implementation overrides these defaults.
   */
  default boolean isHidden() {
    return false;
  }

  default boolean isPhysical() {
    return true;
  }

  void remove();
}
