package com.datastax.bdp.graph.impl.element.relation.id.local;

import java.util.UUID;

/**
 * The id of a relation among the relations of its vertex.
 */
public interface LocalRelationId {

    UUID asUUID();
}
