/*
 * Base for element queries: it keeps the full condition, the ordering, the limit and the context,
 * along with one conjunctive holder per backend query. The list methods delegate to those holders,
 * and the post-filter predicate is built from the condition once, at construction. Equality and
 * hashing use only the condition, the ordering and the limit, so two queries with different
 * holders or contexts can still be equal.
 */
package com.datastax.bdp.graph.impl.query;

import com.bpodgursky.jbool_expressions.Expression;
import com.datastax.bdp.gcore.context.Context;
import com.datastax.bdp.graph.api.DsegElement;
import com.datastax.bdp.graph.impl.query.condition.order.OrderList;
import com.datastax.bdp.graph.impl.query.util.ExpressionPredicate;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.builder.HashCodeBuilder;

public abstract class GenericQueryImpl<E extends DsegElement, Q extends AndBackendQueryHolder>
        extends BaseQuery {

    protected final Expression<E> condition;
    protected final List<Q> backendQueries;
    protected final OrderList orders;
    protected final Context queryContext;
    private final ExpressionPredicate predicate;

    protected GenericQueryImpl(Context context, Expression<E> condition, List<Q> backendQueries, OrderList orders, int limit) {
        // BaseQuery rejects a negative limit with IllegalArgumentException.
        super(limit);
        this.queryContext = context;
        this.condition = condition;
        // The list is stored as given, not copied.
        this.backendQueries = backendQueries;
        this.orders = orders;
        this.predicate = new ExpressionPredicate(condition);
    }

    public Context getContext() {
        return queryContext;
    }

    public int size() {
        return backendQueries.size();
    }

    public Q get(int index) {
        return backendQueries.get(index);
    }

    public Iterator<Q> iterator() {
        return backendQueries.iterator();
    }

    public Expression<E> getCondition() {
        return condition;
    }

    public ExpressionPredicate getPredicate() {
        return predicate;
    }

    @Override
    public String toString() {
        // For example, condition c, orders o, a limit of 10 and two holders give "[c]o(10)@2"; an
        // empty ordering and NO_LIMIT give "[c]@2".
        StringBuilder b = new StringBuilder();
        b.append("[").append(condition.toString()).append("]");
        if (!orders.isEmpty()) {
            b.append(orders.toString());
        }
        if (hasLimit()) {
            b.append("(").append(getLimit()).append(")");
        }
        b.append("@").append(backendQueries.size());
        return b.toString();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(condition)
                .append(orders)
                .append(getLimit())
                .toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;

        if (other == null)
            return false;

        // isInstance accepts an instance of this class or of any subclass, so the check is
        // asymmetric when the two objects belong to different subclasses.
        if (!getClass().isInstance(other))
            return false;

        GenericQueryImpl oth = (GenericQueryImpl) other;
        return condition.equals(oth.condition)
                && orders.equals(oth.orders)
                && getLimit() == oth.getLimit();
    }

    public boolean isFitted() {
        // This is true only when every holder is fitted, and it is also true when there are no
        // holders.
        return backendQueries.stream().allMatch(q -> q.isFitted());
    }
}
