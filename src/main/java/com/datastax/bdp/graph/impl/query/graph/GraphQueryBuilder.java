package com.datastax.bdp.graph.impl.query.graph;

import com.bpodgursky.jbool_expressions.And;
import com.bpodgursky.jbool_expressions.Expression;
import com.bpodgursky.jbool_expressions.Literal;
import com.bpodgursky.jbool_expressions.Variable;
import com.datastax.bdp.gcore.context.TransactionContext;
import com.datastax.bdp.graph.api.DsegElement;
import com.datastax.bdp.graph.api.DsegVertex;
import com.datastax.bdp.graph.api.model.VertexIndex;
import com.datastax.bdp.graph.api.property.DsegPredicate;
import com.datastax.bdp.graph.impl.DsegTransaction;
import com.datastax.bdp.graph.impl.data.index.IndexQuery;
import com.datastax.bdp.graph.impl.data.index.IndexStore;
import com.datastax.bdp.graph.impl.query.AndBackendQueryHolderSingle;
import com.datastax.bdp.graph.impl.query.BaseQueryBuilder;
import com.datastax.bdp.graph.impl.query.InvalidQueryException;
import com.datastax.bdp.graph.impl.query.condition.PredicateCondition;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.SchemaInternal;
import com.datastax.bdp.graph.impl.schema.internal.VertexIndexInternal;
import com.datastax.bdp.graph.impl.schema.internal.VertexLabelInternal;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Builds a query of the graph's vertices, of some labels (else of every label) whose keys satisfy
 * the conditions given. Each label is read through one of its vertex indexes that covers the
 * conditions, else scanned when the schema allows scans. Runs once.
 */
public class GraphQueryBuilder extends BaseQueryBuilder<GraphQueryBuilder> {

    private final IndexStore indexStore;
    private final GraphQueryExecutor<DsegElement> executor;
    private final List<PredicateCondition> conditions = new ArrayList<>();
    private Set<String> labels;
    private boolean unknownKey;

    public GraphQueryBuilder(SchemaInternal schema, TransactionContext context, IndexStore indexStore,
                             GraphQueryExecutor<DsegElement> executor) {
        super(schema, context);
        this.indexStore = indexStore;
        this.executor = executor;
    }

    /**
     * Vertices of one of the labels; given more than once, of the labels given each time.
     */
    public GraphQueryBuilder labels(Collection<String> names) {
        if (labels == null)
            labels = new HashSet<>(names);
        else
            labels.retainAll(names);
        return this;
    }

    /**
     * Vertices with a value of the key that satisfies the predicate against the value; a key that
     * the schema lacks matches nothing.
     */
    public GraphQueryBuilder has(String key, DsegPredicate predicate, Object value) {
        PropertyKeyInternal propertyKey = schema().propertyKey(key);
        if (propertyKey == null) {
            unknownKey = true;
            return addAndExpression(Literal.getFalse());
        }
        conditions.add(new PredicateCondition(propertyKey, predicate, value));
        return addAndExpression(PredicateCondition.of(propertyKey, predicate, value));
    }

    /**
     * The matching vertices: first those the transaction added, then the stored ones it did not
     * remove. Each label's index or scan query is read when the results reach it.
     */
    public Iterator<DsegVertex> vertices(DsegTransaction tx) {
        Preconditions.checkState(!isUsed(), "The query was already run");
        setUsed();
        addAndExpression((Expression) Variable.of((Predicate<DsegVertex>) v -> labels == null || labels.contains(v.vertexLabel().name())));
        Expression<DsegElement> condition = getExpression();

        List<AndBackendQueryHolderSingle<IndexQuery, DsegElement>> backendQueries = new ArrayList<>();
        for (VertexLabelInternal vertexLabel : schema().vertexLabels()) {
            if (!unknownKey && (labels == null || labels.contains(vertexLabel.name())))
                backendQueries.add(backendQuery(vertexLabel, condition));
        }
        return (Iterator) results(tx, new GraphCentricQuery(getContext(), condition, backendQueries, getOrders(), getLimit()), executor);
    }

    /**
     * The query of an index of the label whose keys all have conditions that it supports, else a
     * scan of the label.
     */
    private AndBackendQueryHolderSingle<IndexQuery, DsegElement> backendQuery(VertexLabelInternal vertexLabel,
                                                                             Expression<DsegElement> condition) {
        for (VertexIndexInternal index : vertexLabel.vertexIndices()) {
            if (index.getType() == VertexIndex.Type.Search)
                continue;
            List<PredicateCondition> covered = conditions.stream().filter(c -> index.supports(c.getKey(), c.getPredicate()))
                    .collect(Collectors.toList());
            if (!covered.isEmpty() && index.propertyKeys().stream()
                    .allMatch(k -> covered.stream().anyMatch(c -> c.getKey().name().equals(k.name())))) {
                List<Expression<DsegVertex>> leaves = covered.stream()
                        .map(c -> PredicateCondition.<DsegVertex>of(c.getKey(), c.getPredicate(), c.getValue())).collect(Collectors.toList());
                IndexQuery query = indexStore.buildIndexQuery(index, leaves.size() == 1 ? leaves.get(0) : And.of(leaves),
                                                              getOrders(), getLimit(), false);
                return new AndBackendQueryHolderSingle<>(query, false, condition, covered.size() == conditions.size(), getLimit());
            }
        }
        if (!schema().getEffectiveAllowScan())
            throw new InvalidQueryException(String.format("No index of vertex label '%s' answers the query and scans are not allowed",
                                                          vertexLabel.name()), null);
        return new AndBackendQueryHolderSingle<>(indexStore.buildScanQuery(vertexLabel, getLimit()), false, condition,
                                                 conditions.isEmpty(), getLimit());
    }
}
