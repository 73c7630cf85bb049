package com.datastax.bdp.graph.impl.datastructures.relations;

/**
 * The relations a transaction adds, at most a given number.
 */
public interface AddedRelationsContainer {
}
