/*
 * An element query: a fixed list of conjunctive backend query holders with a limit and a context,
 * which can also test one element, report duplicate results and give its sort order.
 */
package com.datastax.bdp.graph.impl.query;

import com.datastax.bdp.gcore.context.Contextualized;
import com.datastax.bdp.gcore.util.FixedList;
import com.datastax.bdp.graph.api.DsegElement;

import java.util.Comparator;

public interface ElementQuery<R extends DsegElement, B extends BackendQuery<B>,
                              Q extends AndBackendQueryHolder<B, Q>> extends Query, FixedList<Q>, Contextualized {

    boolean hasDuplicateResults();

    boolean evaluate(R element);

    boolean isSorted();

    Comparator<R> getSortOrder();

}
