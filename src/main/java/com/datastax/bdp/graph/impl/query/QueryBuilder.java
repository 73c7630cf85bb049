/*
 * Fluent builder steps shared by element queries: set the context, AND in a condition, set the
 * ordering and set the limit. Each step returns the builder itself.
 */
package com.datastax.bdp.graph.impl.query;

import com.bpodgursky.jbool_expressions.Expression;
import com.datastax.bdp.gcore.context.Context;
import com.datastax.bdp.graph.api.DsegElement;
import com.datastax.bdp.graph.impl.query.condition.order.OrderList;

public interface QueryBuilder<T> {

    T setContext(Context ctx);

    T addAndExpression(Expression<DsegElement> expression);

    T orderBy(OrderList order);

    T limit(int limit);
}
