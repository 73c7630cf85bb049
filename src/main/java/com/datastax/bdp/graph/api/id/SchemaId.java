package com.datastax.bdp.graph.api.id;

/**
 * The id of a schema element.
 */
public interface SchemaId {
}
