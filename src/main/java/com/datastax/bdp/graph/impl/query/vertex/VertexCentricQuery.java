/*
 * Carries one vertex's relation query from VertexQueryBuilder to the executor: the vertex, plus
 * the condition, per-index backend queries, orders and limit held by the generic base. evaluate
 * applies the base's predicate, and VertexQueryExecutorImpl.getNew uses it to pick the
 * transaction's added relations. Results are declared free of duplicates and unordered.
 */
package com.datastax.bdp.graph.impl.query.vertex;

import com.bpodgursky.jbool_expressions.Expression;
import com.datastax.bdp.gcore.context.Context;
import com.datastax.bdp.graph.api.DsegVertex;
import com.datastax.bdp.graph.impl.data.adjacency.AdjacencyListQuery;
import com.datastax.bdp.graph.impl.element.relation.DsegRelation;
import com.datastax.bdp.graph.impl.query.AndBackendQueryHolderSingle;
import com.datastax.bdp.graph.impl.query.ElementQuery;
import com.datastax.bdp.graph.impl.query.GenericQueryImpl;
import com.datastax.bdp.graph.impl.query.condition.order.OrderList;

import java.util.Comparator;
import java.util.List;

/**
 * A query of one vertex's relations: its condition and one adjacency-list query per access path.
 * Results are unsorted and do not repeat.
 */
public class VertexCentricQuery extends GenericQueryImpl<DsegRelation, AndBackendQueryHolderSingle<AdjacencyListQuery, DsegRelation>>
        implements ElementQuery<DsegRelation, AdjacencyListQuery, AndBackendQueryHolderSingle<AdjacencyListQuery, DsegRelation>> {

    /**
     * The vertex whose adjacency lists are read; the executor passes it both to the store query
     * and to tx.getRelation when turning entries into relations.
     */
    private final DsegVertex vertex;

    public VertexCentricQuery(Context context, DsegVertex vertex, Expression<DsegRelation> condition,
                              List<AndBackendQueryHolderSingle<AdjacencyListQuery, DsegRelation>> backendQueries, OrderList orders,
                              int limit) {
        super(context, condition, backendQueries, orders, limit);
        this.vertex = vertex;
    }

    public DsegVertex getVertex() {
        return vertex;
    }

    @Override
    public boolean hasDuplicateResults() {
        return false;
    }

    @Override
    public boolean evaluate(DsegRelation relation) {
        // For queries built by VertexQueryBuilder the condition includes the builder's matches
        // check, so this rejects relations of other vertices, categories or types.
        return getPredicate().test(relation);
    }

    @Override
    public boolean isSorted() {
        return false;
    }

    /**
     * Null, as the results are unsorted.
     */
    @Override
    public Comparator<DsegRelation> getSortOrder() {
        return null;
    }
}
