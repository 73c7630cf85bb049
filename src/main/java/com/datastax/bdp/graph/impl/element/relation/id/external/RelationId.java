package com.datastax.bdp.graph.impl.element.relation.id.external;

import com.datastax.bdp.graph.api.id.ElementIdInternal;
import com.datastax.bdp.graph.impl.element.relation.id.global.GlobalRelationId;
import com.datastax.bdp.graph.impl.element.vertex.id.VertexIdInternal;

import java.util.UUID;

/**
 * The id of an edge or a property: its out-vertex, its type and its local id. It names the relation
 * within the whole graph.
 */
public interface RelationId extends ElementIdInternal, GlobalRelationId {

    VertexIdInternal getOutVertexId();

    UUID getLocalId();
}
