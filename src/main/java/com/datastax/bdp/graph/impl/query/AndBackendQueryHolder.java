package com.datastax.bdp.graph.impl.query;

import com.bpodgursky.jbool_expressions.Expression;
import com.datastax.bdp.gcore.util.FixedList;
import com.datastax.bdp.graph.api.DsegVertex;
import com.datastax.bdp.graph.impl.query.util.ExpressionPredicate;

/**
 * Just like a {@link BackendQueryHolder} but for an conjunction of multiple individual queries.
 * The individual queries being conjoined are exposed by this class as a fixed list.
 */
public interface AndBackendQueryHolder<E extends BackendQuery<E>, Q extends AndBackendQueryHolder<E, Q>>
        extends FixedList<BackendQueryHolder<E>>, Query {

    /**
     * @return true if all conditions of the condition/predicate (via this query) are exactly fitted
     * by the backend query, false otherwise.
     */
    boolean isFitted();

    /**
     * Returns the expression that this query represents (as a conjunction). This is needed
     * for post-filtering and stack composition
     */
    Expression getCondition();

    /**
     * The predicate for post-filtering is needed to precisely match the query semantics where applicable
     */
    ExpressionPredicate getPredicate();

    /**
     * Renders the queries relative to the given vertex. Both implementations cast the backend
     * query to AdjacencyListQuery, so this applies only to adjacency list queries.
     */
    String toString(DsegVertex vertex);
}
