/*
 * Holds a conjunction of backend query holders together with the boolean condition they answer, a
 * fitted flag, a result limit and a post-filter predicate built from that condition. The holders
 * sit in an immutable list, and the index, size and iterator methods all read from it, so the
 * holder acts as a fixed list of its sub-queries. The two toString variants render each
 * sub-query's statement on its own indented line: the no-argument form for index queries and the
 * vertex form for adjacency list queries.
 */
package com.datastax.bdp.graph.impl.query;

import com.bpodgursky.jbool_expressions.Expression;
import com.datastax.bdp.graph.api.DsegElement;
import com.datastax.bdp.graph.api.DsegVertex;
import com.datastax.bdp.graph.impl.data.adjacency.AdjacencyListQuery;
import com.datastax.bdp.graph.impl.data.index.IndexQuery;
import com.datastax.bdp.graph.impl.query.util.ExpressionPredicate;
import com.datastax.dse.byos.shade.com.google.common.base.MoreObjects;
import com.datastax.dse.byos.shade.com.google.common.collect.ImmutableList;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public class AndBackendQueryHolderImpl<E extends BackendQuery<E>, T extends DsegElement>
        implements AndBackendQueryHolder<E, AndBackendQueryHolderImpl<E, T>> {

    private final boolean isFitted;
    private final Expression<T> condition;
    private final List<BackendQueryHolder<E>> queries;
    private final int limit;
    private final ExpressionPredicate predicate;

    public AndBackendQueryHolderImpl(Iterable<BackendQueryHolder<E>> queries, boolean isFitted, Expression<T> condition, int limit) {
        this.isFitted = isFitted;
        this.condition = condition;
        // The list is copied, so later changes to the caller's iterable do not reach this holder;
        // Guava's ImmutableList rejects null elements with a NullPointerException.
        this.queries = ImmutableList.copyOf(queries);
        this.limit = limit;
        // The predicate is built once per holder, so every caller of getPredicate shares the same
        // instance for post-filtering.
        this.predicate = new ExpressionPredicate(condition);
    }

    @Override
    public boolean isFitted() {
        return isFitted;
    }

    @Override
    public Expression<T> getCondition() {
        return condition;
    }

    @Override
    public BackendQueryHolder<E> get(int index) {
        return queries.get(index);
    }

    @Override
    public int size() {
        return queries.size();
    }

    @Override
    public ExpressionPredicate getPredicate() {
        return predicate;
    }

    @Override
    public boolean hasLimit() {
        // Any value but NO_LIMIT, including 0, counts as a limit.
        return limit != NO_LIMIT;
    }

    @Override
    public int getLimit() {
        return this.limit;
    }

    @Override
    public Iterator<BackendQueryHolder<E>> iterator() {
        return queries.iterator();
    }

    @Override
    public String toString() {
        // Every wrapped backend query must be an IndexQuery, because the cast below throws
        // ClassCastException for any other type.
        return MoreObjects.toStringHelper("Query")
                .add("isFitted", isFitted)
                .add("condition", condition)
                .add("queries", "\n  " + queries.stream().map(q -> ((IndexQuery) q.getBackendQuery()).getStatement().toCompactString()).collect(Collectors.joining("\n  ")))
                .toString();
    }

    @Override
    public String toString(DsegVertex vertex) {
        // Every wrapped backend query must be an AdjacencyListQuery, because its statement can
        // only be built against the given vertex.
        return MoreObjects.toStringHelper("Query")
                .add("isFitted", isFitted)
                .add("condition", condition)
                .add("queries", "\n  " + queries.stream().map(q -> {
                    return ((AdjacencyListQuery) q.getBackendQuery()).getStatement(vertex, false).toCompactString();
                }).collect(Collectors.joining("\n  ")))
                .toString();
    }
}
