/*
 * A single backend query holder that is also a one-element conjunction, so code that expects an
 * AND list can use one query without wrapping it. The list it exposes contains only itself: size
 * is 1, index 0 and the iterator both return this object, and any other index throws. The
 * condition, fitted flag and limit are stored as given, and the post-filter predicate is built
 * from the condition once, when the object is constructed.
 */
package com.datastax.bdp.graph.impl.query;

import com.bpodgursky.jbool_expressions.Expression;
import com.datastax.bdp.graph.api.DsegElement;
import com.datastax.bdp.graph.api.DsegVertex;
import com.datastax.bdp.graph.impl.data.adjacency.AdjacencyListQuery;
import com.datastax.bdp.graph.impl.query.util.ExpressionPredicate;
import com.datastax.dse.byos.shade.com.google.common.collect.Iterators;

import java.util.Iterator;

public class AndBackendQueryHolderSingle<E extends BackendQuery<E>, T extends DsegElement> extends BackendQueryHolder<E>
        implements AndBackendQueryHolder<E, AndBackendQueryHolderSingle<E, T>> {

    private final Expression<T> condition;
    private final boolean isFitted;
    private final int limit;
    private ExpressionPredicate predicate;

    public AndBackendQueryHolderSingle(E backendQuery, boolean isSorted, Expression<T> condition, boolean isFitted, int limit) {
        super(backendQuery, isSorted);
        this.condition = condition;
        this.isFitted = isFitted;
        this.limit = limit;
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
    public String toString(DsegVertex vertex) {
        // The wrapped backend query must be an AdjacencyListQuery, or this cast throws
        // ClassCastException.
        return ((AdjacencyListQuery) getBackendQuery()).toString(vertex);
    }

    @Override
    public ExpressionPredicate getPredicate() {
        return predicate;
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public BackendQueryHolder<E> get(int index) {
        // Only index 0 exists; for example get(1) or get(-1) throws IndexOutOfBoundsException.
        if (index != 0)
            throw new IndexOutOfBoundsException();
        return this;
    }

    @Override
    public Iterator<BackendQueryHolder<E>> iterator() {
        return Iterators.singletonIterator(this);
    }

    @Override
    public boolean hasLimit() {
        return limit != NO_LIMIT;
    }

    @Override
    public int getLimit() {
        return limit;
    }
}
