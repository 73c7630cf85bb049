/*
 * Builds and runs a one-shot query of a single vertex's properties or edges. Setters choose the
 * category, direction and types. relations then ANDs the builder's own matches check into the
 * base's condition, collects the adjacency-list indexes of the vertex's label, makes one backend
 * query per index with the same orders and limit, and hands a VertexCentricQuery to the executor
 * through the base's results. The base's used flag makes a second run fail.
 */
package com.datastax.bdp.graph.impl.query.vertex;

import com.bpodgursky.jbool_expressions.Expression;
import com.bpodgursky.jbool_expressions.Variable;
import com.datastax.bdp.gcore.context.TransactionContext;
import com.datastax.bdp.graph.api.DsegVertex;
import com.datastax.bdp.graph.impl.DsegTransaction;
import com.datastax.bdp.graph.impl.data.adjacency.AdjacencyListIndex;
import com.datastax.bdp.graph.impl.data.adjacency.AdjacencyListIndexImpl;
import com.datastax.bdp.graph.impl.data.adjacency.AdjacencyListQuery;
import com.datastax.bdp.graph.impl.data.adjacency.AdjacencyListStore;
import com.datastax.bdp.graph.impl.element.relation.DsegRelation;
import com.datastax.bdp.graph.impl.query.AndBackendQueryHolderSingle;
import com.datastax.bdp.graph.impl.query.BaseQueryBuilder;
import com.datastax.bdp.graph.impl.schema.internal.RelationType;
import com.datastax.bdp.graph.impl.schema.internal.SchemaInternal;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import org.apache.tinkerpop.gremlin.structure.Direction;

/**
 * Builds a query of one vertex's properties or edges, optionally of some types and, for edges, in a
 * direction. Without types it reads every relation of the category but the hidden ones. Runs once.
 */
public class VertexQueryBuilder extends BaseQueryBuilder<VertexQueryBuilder> {

    private final AdjacencyListStore adjacencyListStore;
    private final VertexQueryExecutor executor;
    private final DsegVertex vertex;
    /**
     * Defaults to properties, so a builder whose category is never set reads property relations.
     */
    private RelationType.Category category = RelationType.Category.PropertyKey;
    /**
     * Only edges consult this; BOTH accepts the vertex at either end.
     */
    private Direction direction = Direction.BOTH;
    /**
     * Empty means no type restriction: every non-hidden type of the category.
     */
    private Collection<? extends RelationType> types = Collections.emptyList();

    public VertexQueryBuilder(SchemaInternal schema, TransactionContext context, AdjacencyListStore adjacencyListStore,
                              VertexQueryExecutor executor, DsegVertex vertex) {
        super(schema, context);
        this.adjacencyListStore = adjacencyListStore;
        this.executor = executor;
        this.vertex = vertex;
    }

    public VertexQueryBuilder category(RelationType.Category category) {
        this.category = category;
        return this;
    }

    public VertexQueryBuilder direction(Direction direction) {
        this.direction = direction;
        return this;
    }

    public VertexQueryBuilder types(Collection<? extends RelationType> types) {
        this.types = types;
        return this;
    }

    /**
     * The matching relations: first those the transaction added, then the stored ones it did not
     * delete. Each access path of the vertex label (one per type, or the category's) is read when
     * the results reach it.
     */
    public Iterator<DsegRelation> relations(DsegTransaction tx) {
        // Throws IllegalStateException on reuse; the flag is set before any other step, so a run
        // that fails part-way cannot be repeated either.
        Preconditions.checkState(!isUsed(), "The query was already run");
        setUsed();
        // Raw casts bridge the base's expression type. After this, the condition handed to the
        // query and to every backend holder carries the category, type and direction checks.
        addAndExpression((Expression) Variable.of((Predicate<DsegRelation>) this::matches));
        Expression<DsegRelation> condition = (Expression) getExpression();

        List<AdjacencyListIndex> indexes = new ArrayList<>();
        // Without types, the label's indexes for the whole category; with types, the indexes of
        // each listed type are appended, so two types give the indexes of both.
        if (types.isEmpty())
            indexes.addAll(AdjacencyListIndexImpl.of(vertex.vertexLabel(), category));
        for (RelationType type : types)
            indexes.addAll(AdjacencyListIndexImpl.of(vertex.vertexLabel(), type, false));
        List<AndBackendQueryHolderSingle<AdjacencyListQuery, DsegRelation>> backendQueries = new ArrayList<>();
        for (AdjacencyListIndex index : indexes) {
            // Each index's own direction goes to the store; the builder's direction is applied
            // afterwards by matches.
            AdjacencyListQuery query = adjacencyListStore.buildQuery(index, index.direction(), Collections.emptyMap(), getOrders(), getLimit());
            // Every holder shares the same condition and limit.
            backendQueries.add(new AndBackendQueryHolderSingle<>(query, false, condition, false, getLimit()));
        }
        return results(tx, new VertexCentricQuery(getContext(), vertex, condition, backendQueries, getOrders(), getLimit()), executor);
    }

    /**
     * Rejects relations of another category. Without types it rejects hidden types; with types it
     * keeps only types whose name equals a listed one. A property must have this vertex at end 0.
     * For an edge, OUT needs it at end 0, IN at end 1, and BOTH either. Example: with OUT, an edge
     * whose end 1 is this vertex but whose end 0 is not fails both tests and is rejected.
     */
    private boolean matches(DsegRelation relation) {
        RelationType type = relation.getType();
        if (type.category() != category)
            return false;
        if (types.isEmpty() ? type.isHidden() : types.stream().noneMatch(t -> t.name().equals(type.name())))
            return false;
        if (category.isPropertyKey())
            return vertex.equals(relation.getVertex(0));
        return (direction != Direction.IN && vertex.equals(relation.getVertex(0)))
               || (direction != Direction.OUT && vertex.equals(relation.getVertex(1)));
    }
}
