package com.datastax.bdp.graph.api.id;

/**
 * The internal id of a vertex or a relation.
 */
public interface ElementIdInternal {
}
