package com.datastax.bdp.graph.impl.datastructures.relations;

import com.datastax.bdp.graph.impl.element.relation.DsegRelation;

import java.util.Collection;

/**
 * The relations a transaction adds, at most a given number.
 */
public interface AddedRelationsContainer {

    String RESOURCE_DESCRIPTION = "added properties and edges";

    /**
     * Throws when the container already holds its maximum.
     */
    void add(DsegRelation relation);

    boolean remove(DsegRelation relation);

    /**
     * A copy, so the transaction may add while the caller iterates.
     */
    Collection<DsegRelation> getAll();

    boolean isEmpty();
}
