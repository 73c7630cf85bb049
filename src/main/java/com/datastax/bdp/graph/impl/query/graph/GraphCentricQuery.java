package com.datastax.bdp.graph.impl.query.graph;

import com.bpodgursky.jbool_expressions.Expression;
import com.datastax.bdp.gcore.context.Context;
import com.datastax.bdp.graph.api.DsegElement;
import com.datastax.bdp.graph.impl.data.index.IndexQuery;
import com.datastax.bdp.graph.impl.query.AndBackendQueryHolderSingle;
import com.datastax.bdp.graph.impl.query.ElementQuery;
import com.datastax.bdp.graph.impl.query.GenericQueryImpl;
import com.datastax.bdp.graph.impl.query.condition.order.OrderList;

import java.util.Comparator;
import java.util.List;

/**
 * A query of the graph's vertices: its condition and one index-store query per vertex label, through
 * an index or a scan of the label. Results are unsorted and do not repeat.
 */
public class GraphCentricQuery extends GenericQueryImpl<DsegElement, AndBackendQueryHolderSingle<IndexQuery, DsegElement>>
        implements ElementQuery<DsegElement, IndexQuery, AndBackendQueryHolderSingle<IndexQuery, DsegElement>> {

    public GraphCentricQuery(Context context, Expression<DsegElement> condition,
                             List<AndBackendQueryHolderSingle<IndexQuery, DsegElement>> backendQueries, OrderList orders, int limit) {
        super(context, condition, backendQueries, orders, limit);
    }

    @Override
    public boolean hasDuplicateResults() {
        return false;
    }

    @Override
    public boolean evaluate(DsegElement element) {
        return getPredicate().test(element);
    }

    @Override
    public boolean isSorted() {
        return false;
    }

    /**
     * Null, as the results are unsorted.
     */
    @Override
    public Comparator<DsegElement> getSortOrder() {
        return null;
    }
}
