/*
 * Turns an index lookup into a single CQL statement. The condition is first split into leaves,
 * each checked to be an eq or within predicate that the index supports. Each leaf becomes an
 * equality or IN clause on the key's vertex column. The statement reads the materialized view or
 * the property table, selects either the id columns or a count, and binds the leaf values in
 * clause order followed by the limit. updateLimit produces copies that share every field except
 * the limit.
 */
package com.datastax.bdp.graph.impl.data.index;

import com.bpodgursky.jbool_expressions.And;
import com.bpodgursky.jbool_expressions.Expression;
import com.bpodgursky.jbool_expressions.Variable;
import com.datastax.bdp.gcore.datastore.Column;
import com.datastax.bdp.gcore.datastore.CqlStatement;
import com.datastax.bdp.gcore.datastore.CrudQueryBuilder;
import com.datastax.bdp.graph.api.DsegVertex;
import com.datastax.bdp.graph.api.model.VertexIndex;
import com.datastax.bdp.graph.api.property.Cmp;
import com.datastax.bdp.graph.api.property.Contain;
import com.datastax.bdp.graph.impl.data.QueryUtils;
import com.datastax.bdp.graph.impl.query.condition.PredicateCondition;
import com.datastax.bdp.graph.impl.query.condition.order.OrderList;
import com.datastax.bdp.graph.impl.schema.internal.RelationType;
import com.datastax.bdp.graph.impl.schema.internal.VertexIndexInternal;
import com.datastax.bdp.graph.impl.schema.internal.VertexLabelInternal;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * The ids of the vertices whose indexed keys equal the condition's values, or one of them for a
 * within condition (an IN over the bound values): read from the view of a
 * materialized index, or from the property table through a secondary index. Search indexes are
 * not served here.
 */
public class IndexQueryImpl extends AbstractIndexQueryImpl {

    private final VertexIndexInternal index;
    private final OrderList orders;
    private final Expression<DsegVertex> condition;
    private final boolean bypassSearchFilterCache;

    public IndexQueryImpl(String keyspace, VertexIndexInternal index, OrderList orders, Expression<DsegVertex> condition, int limit,
                          boolean bypassSearchFilterCache) {
        super(keyspace, limit);
        // Rejected at construction with an IllegalArgumentException naming the index, so
        // getStatement never has to handle a search index.
        Preconditions.checkArgument(index.getType() != VertexIndex.Type.Search, "Search indexes are not supported: %s", index.name());
        this.index = index;
        this.orders = orders;
        this.condition = condition;
        this.bypassSearchFilterCache = bypassSearchFilterCache;
    }

    /**
     * Called only from updateLimit; the copy shares the original's index, orders and condition
     * expression, so both build the same clauses and differ only in their limit.
     */
    private IndexQueryImpl(IndexQueryImpl clone, int newLimit) {
        super(clone, newLimit);
        this.index = clone.index;
        this.orders = clone.orders;
        this.condition = clone.condition;
        this.bypassSearchFilterCache = clone.bypassSearchFilterCache;
    }

    public Expression<DsegVertex> getCondition() {
        return condition;
    }

    /**
     * The leaves of the condition: one, or the children of an And.
     */
    private List<PredicateCondition> leaves() {
        // A condition that is neither an And nor a single variable is wrapped alone and then fails
        // the check below. For example, an Or, or an And nested inside an And, is rejected rather
        // than expanded.
        List<Expression<DsegVertex>> children = condition instanceof And ? condition.getChildren() : Collections.singletonList(condition);
        List<PredicateCondition> leaves = new ArrayList<>(children.size());
        for (Expression<?> child : children) {
            // Each child must be a variable that holds a PredicateCondition; anything else stops
            // the statement before any clause is added.
            Preconditions.checkArgument(child instanceof Variable && ((Variable<?>) child).getValue() instanceof PredicateCondition,
                    "Unsupported index condition: %s", child);
            PredicateCondition leaf = (PredicateCondition) ((Variable<?>) child).getValue();
            // The predicate kind and the index's support are checked separately for each leaf, so
            // one unsupported key fails the whole query.
            Preconditions.checkArgument((leaf.getPredicate() == Cmp.eq || leaf.getPredicate() == Contain.within)
                                        && index.supports(leaf.getKey(), leaf.getPredicate()),
                    "Index %s does not support condition: %s", index.name(), leaf);
            leaves.add(leaf);
        }
        return leaves;
    }

    @Override
    public CqlStatement getStatement() {
        VertexLabelInternal vertexLabel = vertexLabel();
        // A materialized index is read from its own view, named by getBackendName. Any other index
        // type reads the label's property table, for example "person_p" for the label person.
        CrudQueryBuilder qb = getQueryBuilder().table(index.getType() == VertexIndex.Type.Materialized
                ? index.getBackendName() : QueryUtils.getTableName(vertexLabel, RelationType.Category.PropertyKey));
        // A count query selects only the count. Otherwise the id columns are selected so that each
        // row yields a vertex id.
        if (isCount()) {
            qb.addCount();
        } else {
            for (Column<?> column : vertexLabel.idColumns()) qb.addColumn(column);
        }
        // Values are gathered in the order their clauses are added. For example, name eq "a" and
        // age within [1, 2] gives the bindings ["a", 1, 2, limit].
        List<Object> bindings = new ArrayList<>();
        for (PredicateCondition leaf : leaves()) {
            if (leaf.getPredicate() == Contain.within) {
                // The value of a within leaf must be a Collection, or this cast fails.
                Collection<?> values = (Collection<?>) leaf.getValue();
                // The IN clause is sized by the number of values, and every value is added to the
                // bindings in the collection's iteration order.
                qb.andInCondition(leaf.getKey().getVertexColumn(), values.size());
                bindings.addAll(values);
            } else {
                qb.andEqualCondition(leaf.getKey().getVertexColumn());
                bindings.add(leaf.getValue());
            }
        }
        // The limit is bound last, after every condition value.
        bindings.add(getLimit());
        return qb.getStatement(bindings.toArray());
    }

    @Override
    public VertexLabelInternal vertexLabel() {
        return index.vertexLabel();
    }

    @Override
    public VertexIndexInternal getIndex() {
        return index;
    }

    @Override
    public VertexIndex.Type getType() {
        return index.getType();
    }

    /**
     * The cache time is taken from the index, so every query on the same index uses the same cache
     * time.
     */
    @Override
    public Duration getCacheTime() {
        return index.getCacheTime();
    }

    /**
     * Returns a new query rather than changing this one, so the original keeps its own limit.
     */
    @Override
    public IndexQuery updateLimit(int limit) {
        return new IndexQueryImpl(this, limit);
    }
}
