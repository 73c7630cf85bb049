/*
 * Executes a VertexCentricQuery within a transaction. getNew filters the transaction's added
 * relations with the query's evaluate. execute reads one backend query's adjacency entries for the
 * query's vertex, turns each into a relation through the transaction, and keeps those the given
 * predicate accepts. hasDeletions and isDeleted answer from the transaction's deleted relations,
 * keyed by global relation id.
 */
package com.datastax.bdp.graph.impl.query.vertex;

import com.datastax.bdp.graph.api.DsegVertex;
import com.datastax.bdp.graph.impl.DsegTransaction;
import com.datastax.bdp.graph.impl.data.adjacency.AdjacencyListQuery;
import com.datastax.bdp.graph.impl.data.adjacency.AdjacencyListStore;
import com.datastax.bdp.graph.impl.element.relation.DsegRelation;
import com.datastax.bdp.graph.impl.element.relation.id.global.GlobalRelationId;
import com.datastax.bdp.graph.impl.query.util.ExpressionPredicate;
import com.datastax.bdp.graph.inject.UseCaches;
import com.datastax.dse.byos.shade.com.google.common.collect.Iterators;
import com.datastax.dse.byos.shade.javax.inject.Inject;

import java.util.Iterator;

/**
 * Runs a vertex's relation queries on the adjacency store; the transaction's added and deleted
 * relations come from its containers.
 */
public class VertexQueryExecutorImpl implements VertexQueryExecutor {

    private final AdjacencyListStore adjacencyListStore;
    private final boolean useCaches;

    @Inject
    public VertexQueryExecutorImpl(AdjacencyListStore adjacencyListStore, @UseCaches Boolean useCaches) {
        this.adjacencyListStore = adjacencyListStore;
        this.useCaches = useCaches;
    }

    @Override
    public Iterator<DsegRelation> getNew(DsegTransaction tx, VertexCentricQuery query) {
        // Scans the transaction's added relations for all vertices; only the query's condition
        // narrows them to this vertex and its types.
        return Iterators.filter(tx.addedRelations().getAll().iterator(), query::evaluate);
    }

    @Override
    public boolean hasDeletions(DsegTransaction tx, VertexCentricQuery query) {
        // The query is not consulted: a deletion anywhere in the transaction makes this true.
        return !tx.deletedRelations().isEmpty();
    }

    @Override
    public boolean isDeleted(DsegTransaction tx, VertexCentricQuery query, DsegRelation relation) {
        // The cast requires the assigned id to be a GlobalRelationId; any other id type throws
        // ClassCastException.
        return tx.deletedRelations().containsKey((GlobalRelationId) relation.assignedId());
    }

    @Override
    public Iterator<DsegRelation> execute(DsegTransaction tx, VertexCentricQuery query, AdjacencyListQuery backendQuery,
                                          ExpressionPredicate predicate) {
        DsegVertex vertex = query.getVertex();
        // Guava's transform and filter are lazy, so each store entry is converted to a relation
        // and tested only as the caller iterates.
        return Iterators.filter(Iterators.transform(adjacencyListStore.query(query.getContext(), vertex, backendQuery).iterator(),
                entry -> tx.getRelation(vertex, entry)), predicate::test);
    }
}
