package com.datastax.bdp.graph.impl.datastructures.relations;

import com.datastax.bdp.graph.impl.element.relation.DsegRelation;
import com.datastax.bdp.graph.impl.element.relation.id.global.GlobalRelationId;

import java.util.Collection;

/**
 * A body of deleted vertices, properties and edges.
 * Internal map implementation may be swapped between different cache strategies.
 */
public interface DeletedRelationsContainer {

    /**
     * Fixed text naming what is held here: deleted vertices as well as properties and edges, even
     * though entries are keyed by relation id.
     */
    String RESOURCE_DESCRIPTION = "deleted vertices, properties and edges";

    /**
     * Get all deleted relations in this transaction.
     */
    Collection<DsegRelation> values();

    /**
     * Checks whether an id of a given relation has been already added to this container.
     * Container does not need to actually contain the relation to return true,
     * only the id of the relation.
     */
    boolean containsKey(GlobalRelationId relationId);

    /**
     * Returns whether any deleted relations have been added to this container.
     */
    boolean isEmpty();

    /**
     * Adds a relation. If it is already contained in the container,
     * implementation should just add its id and promote it accordingly in the underlying map.
     */
    void put(GlobalRelationId relationId, DsegRelation relation);

}
