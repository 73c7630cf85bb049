package com.datastax.bdp.graph.impl;

import com.datastax.bdp.graph.api.DsegVertex;
import com.datastax.bdp.graph.impl.data.adjacency.AdjacencyListEntry;
import com.datastax.bdp.graph.impl.datastructures.relations.AddedRelationsContainer;
import com.datastax.bdp.graph.impl.datastructures.relations.DeletedRelationsContainer;
import com.datastax.bdp.graph.impl.element.relation.DsegRelation;
import com.datastax.bdp.graph.impl.element.vertex.id.VertexIdInternal;

/**
 * A graph transaction: what it added and deleted, which queries merge with what the stores hold.
 */
public interface DsegTransaction {

    /**
     * Whether one thread or several use the transaction; the containers it gets follow this.
     */
    enum ThreadingModel {
        Single, Multi
    }

    AddedRelationsContainer addedRelations();

    DeletedRelationsContainer deletedRelations();

    /**
     * The relation that a stored entry of the vertex's adjacency list stands for.
     */
    DsegRelation getRelation(DsegVertex vertex, AdjacencyListEntry entry);

    /**
     * The vertex of the id in this transaction; it may not exist.
     */
    DsegVertex getVertex(VertexIdInternal vertexId);
}
