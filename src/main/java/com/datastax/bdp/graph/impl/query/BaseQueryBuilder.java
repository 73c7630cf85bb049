/*
 * Collects the parts of an element query before it is built: a context, an ordering, a limit and
 * an AND-combined filter expression. Every setter returns the builder cast to T, so calls can be
 * chained. The expression starts as And(true), and each added condition wraps the current
 * expression in a new And, so the tree only grows. Subclasses read the collected state through the
 * protected getters, and the static results method merges a transaction's new elements with stored
 * backend results.
 */
package com.datastax.bdp.graph.impl.query;

import com.bpodgursky.jbool_expressions.And;
import com.bpodgursky.jbool_expressions.Expression;
import com.bpodgursky.jbool_expressions.Literal;
import com.datastax.bdp.gcore.context.Context;
import com.datastax.bdp.gcore.context.TransactionContext;
import com.datastax.bdp.gcore.events.attributes.BasicAttribute;
import com.datastax.bdp.graph.api.DsegElement;
import com.datastax.bdp.graph.impl.DsegTransaction;
import com.datastax.bdp.graph.impl.query.condition.order.OrderList;
import com.datastax.bdp.graph.impl.schema.internal.SchemaInternal;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;
import com.datastax.dse.byos.shade.com.google.common.collect.Iterators;

import java.util.Iterator;

public abstract class BaseQueryBuilder<T> implements QueryBuilder<T> {

    private final SchemaInternal schema;

    private Context context;

    private OrderList orders;

    private int limit;

    private Expression<DsegElement> expression;

    private boolean used;

    protected BaseQueryBuilder(SchemaInternal schema, TransactionContext context) {
        this.orders = new OrderList();
        this.limit = Query.NO_LIMIT;
        // And(true) is the neutral starting point that isEmpty looks for.
        this.expression = And.of(Literal.getTrue());
        this.used = false;

        // Checked after the defaults are set, so a null schema or context fails construction with
        // IllegalArgumentException.
        Preconditions.checkArgument(schema != null && context != null);

        this.schema = schema;
        this.context = context;
    }

    @Override
    public T setContext(Context context) {
        Preconditions.checkArgument(context != null);
        this.context = context;
        // The unchecked cast needs every subclass to bind T to its own type.
        return (T) this;
    }

    public final Context getContext() {
        return this.context;
    }

    protected void setUsed() {
        this.used = true;
    }

    protected boolean isUsed() {
        return this.used;
    }

    @Override
    public T addAndExpression(Expression<DsegElement> expression) {
        // For example, adding x to the starting And(true) gives And(And(true), x), whose root has
        // two children, so isEmpty then returns false.
        this.expression = And.of(this.expression, expression);
        return (T) this;
    }

    @Override
    public T orderBy(OrderList order) {
        this.orders = order;
        return (T) this;
    }

    public boolean isEmpty() {
        // Empty means no ordering and no added condition: the root And still holds only the true
        // literal.
        return orders.isEmpty()
                && ((And)expression).getChildren().size()==1
                && Literal.getTrue().equals(((And)expression).getChildren().get(0));
    }

    protected int getLimit() {
        // This is an identity check: with OrderList.COMPLEX_ORDER, any limit that was set is
        // ignored and NO_LIMIT is returned.
        if (orders == OrderList.COMPLEX_ORDER) {
            return Query.NO_LIMIT;
        }
        
        return limit;
    }

    @Override
    public T limit(int limit) {
        // Zero or a negative limit is reported as INVALID_QUERY through the context before the
        // value is stored.
        if (limit <= 0) {
            getContext().exception(QueryEvents.INVALID_QUERY,
                   new BasicAttribute("Invalid limit: %s", limit), null);
        }
        this.limit = limit;
        return (T) this;
    }

    protected OrderList getOrders() {
        // An empty list is replaced by the shared NO_ORDER constant, and a non-empty one is made
        // immutable before it is handed out.
        if (this.orders.isEmpty()) {
            return OrderList.NO_ORDER;
        }
        
        orders.makeImmutable();
        return orders;
    }

    protected SchemaInternal schema() {
        return schema;
    }

    protected Expression<DsegElement> getExpression() {
        return expression;
    }

    /**
     * The query's results through the executor: first the elements that the transaction added and
     * that match, then the stored ones of each backend query (read when the results reach it) that
     * the transaction did not delete.
     */
    protected static <R extends DsegElement, B extends BackendQuery<B>, Q extends GenericQueryImpl<R, AndBackendQueryHolderSingle<B, R>> & ElementQuery>
    Iterator<R> results(DsegTransaction tx, Q query, QueryExecutor<? super Q, R, B> executor) {
        // Each holder becomes a lazy executor call, so a backend query runs only when the
        // concatenated iterator reaches it.
        Iterator<R> stored = Iterators.concat(Iterators.transform(query.iterator(),
                holder -> executor.execute(tx, query, holder.getBackendQuery(), holder.getPredicate())));
        // Results are filtered only when the transaction has deletions, which saves an isDeleted
        // check per element in the common case.
        if (executor.hasDeletions(tx, query))
            stored = Iterators.filter(stored, element -> !executor.isDeleted(tx, query, element));
        // New elements come first, ahead of all stored results.
        return Iterators.concat(executor.getNew(tx, query), stored);
    }
}
