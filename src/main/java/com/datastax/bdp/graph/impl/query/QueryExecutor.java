/*
 * Runs an element query inside a transaction. It supplies the new elements the transaction added,
 * tests for and detects elements it deleted, and executes one backend query whose results are
 * filtered by the given predicate.
 */
package com.datastax.bdp.graph.impl.query;

import com.datastax.bdp.graph.api.DsegElement;
import com.datastax.bdp.graph.impl.DsegTransaction;
import com.datastax.bdp.graph.impl.query.util.ExpressionPredicate;

import java.util.Iterator;

public interface QueryExecutor<Q extends ElementQuery, R extends DsegElement, B extends BackendQuery> {

    Iterator<R> getNew(DsegTransaction tx, Q query);

    boolean hasDeletions(DsegTransaction tx, Q query);

    boolean isDeleted(DsegTransaction tx, Q query, R r);

    Iterator<R> execute(DsegTransaction tx, Q query, B lastBackendQuery, ExpressionPredicate predicate);
}
