/*
 * Internal schema that adds lookups by schema id, get-or-create and explicit add and remove for
 * vertex labels, edge labels and property keys. It also covers commit, named migrations, new ids,
 * the implicit keys, and the datastore and keyspace the schema belongs to.
 */
package com.datastax.bdp.graph.impl.schema.internal;

import com.datastax.bdp.gcore.datastore.BasicValueTypeInternal;
import com.datastax.bdp.gcore.datastore.DataStore;
import com.datastax.bdp.gcore.datastore.ValueTypeInternal;
import com.datastax.bdp.graph.api.model.Cardinality;
import com.datastax.bdp.graph.api.model.Schema;

import java.util.Collection;
import java.util.function.Consumer;

/**
 * Internal additions to {@link Schema}
 */
public interface SchemaInternal extends Schema {

  void commit();

  /**
   * The action receives this schema as a plain Schema, together with the given migration name.
   */
  void applyMigration(String migrationName, Consumer<Schema> migrationAction);

  @Override
  PropertyKeyInternal propertyKey(String name);

  PropertyKeyInternal propertyKey(SchemaIdInternal id);

  @Override
  VertexLabelInternal vertexLabel(String name);

  VertexLabelInternal vertexLabel(SchemaIdInternal id);

  @Override
  EdgeLabelInternal edgeLabel(String name);

  EdgeLabelInternal edgeLabel(SchemaIdInternal id);

  @Override
  Collection<? extends VertexLabelInternal> vertexLabels();

  @Override
  Collection<? extends EdgeLabelInternal> edgeLabels();

  @Override
  Collection<? extends PropertyKeyInternal> propertyKeys();

  VertexLabelInternal getOrCreateVertexLabel(String name);

  /**
   * An edge label is created between a source and a target vertex label.
   */
  EdgeLabelInternal getOrCreateEdgeLabel(
      String name, VertexLabelInternal source, VertexLabelInternal target);

  PropertyKeyInternal getOrCreatePropertyKey(
      Cardinality cardinality, String name, ValueTypeInternal valueType);

  /**
   * Unlike the PropertyKeyContainer default, this checks for an existing key by name first and
   * returns it unchanged, ignoring the cardinality and type arguments. For example, asking for
   * "age" with Single cardinality and String.class, when "age" already exists as a Single Integer
   * key, returns that Integer key. Only a missing name triggers the class conversion and the
   * value-type overload.
   */
  default PropertyKeyInternal getOrCreatePropertyKey(
      Cardinality cardinality, String name, Class<?> type) {

    PropertyKeyInternal propertyKey = propertyKey(name);

    if (propertyKey != null) {
      return propertyKey;
    }

    return getOrCreatePropertyKey(
        cardinality, name, BasicValueTypeInternal.getValueTypeFor(type));
  }

  /**
   * Ids are requested per element, unlike SchemaIdFactory, which creates ids by id type.
   */
  SchemaIdInternal newId(SchemaElementInternal element);

  void remove(VertexLabelInternal vertexLabel);

  void remove(EdgeLabelInternal edgeLabel);

  void remove(PropertyKeyInternal propertyKey);

  @Override
  void clear();

  /**
   * Each add method returns an element of the same kind, which callers use from then on.
   */
  VertexLabelInternal addVertexLabel(VertexLabelInternal vertexLabel);

  PropertyKeyInternal addPropertyKey(PropertyKeyInternal propertyKey);

  EdgeLabelInternal addEdgeLabel(EdgeLabelInternal edgeLabel);

  /**
   * Source of the predefined property keys described by Implicits.
   */
  Implicits implicits();

  SchemaElementInternal root();

  DataStore getDataStore();

  String getKeyspace();
}
