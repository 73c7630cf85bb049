package com.datastax.bdp.graph.impl.element.relation.id.global;

/**
 * The id of a relation within the whole graph.
 */
public interface GlobalRelationId {
}
