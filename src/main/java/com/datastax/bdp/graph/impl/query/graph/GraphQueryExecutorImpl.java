/*
 * Finds the vertices for a graph query in three parts. getNew picks the transaction's added
 * vertices, and execute reads vertex ids from the index store for one backend query and loads each
 * through the transaction. isDeleted and hasDeletions report the vertices the transaction removed.
 * Added and removed vertices are recognised by relations of the schema's implicit vertex-exists
 * type, and results come as lazy iterators filtered by a condition.
 */
package com.datastax.bdp.graph.impl.query.graph;

import com.datastax.bdp.gcore.context.TransactionContext;
import com.datastax.bdp.graph.api.DsegElement;
import com.datastax.bdp.graph.impl.DsegTransaction;
import com.datastax.bdp.graph.impl.data.index.IndexQuery;
import com.datastax.bdp.graph.impl.data.index.IndexResultSet;
import com.datastax.bdp.graph.impl.data.index.IndexStore;
import com.datastax.bdp.graph.impl.datastructures.indexcache.TransactionIndexCache;
import com.datastax.bdp.graph.impl.datastructures.relations.AddedRelationsContainer;
import com.datastax.bdp.graph.impl.datastructures.relations.DeletedRelationsContainer;
import com.datastax.bdp.graph.impl.element.relation.DsegRelation;
import com.datastax.bdp.graph.impl.query.util.ExpressionPredicate;
import com.datastax.bdp.graph.impl.schema.internal.SchemaInternal;
import com.datastax.dse.byos.shade.com.google.common.cache.Cache;
import com.datastax.dse.byos.shade.com.google.common.collect.Iterators;

import java.util.Iterator;

/**
 * Runs graph queries on the index store, merged with the transaction's own changes.
 */
public class GraphQueryExecutorImpl<E extends DsegElement> implements GraphQueryExecutor<E> {

    private final TransactionContext context;
    private final AddedRelationsContainer addedRelations;
    private final DeletedRelationsContainer deletedRelations;
    private final TransactionIndexCache indexCache;
    private final Cache<IndexQuery, IndexResultSet> queryCache;
    private final IndexStore indexStore;
    private final SchemaInternal schema;
    private final boolean useCaches;

    public GraphQueryExecutorImpl(TransactionContext context, AddedRelationsContainer addedRelations,
                                  DeletedRelationsContainer deletedRelations, TransactionIndexCache indexCache,
                                  Cache<IndexQuery, IndexResultSet> queryCache, IndexStore indexStore, SchemaInternal schema,
                                  Boolean useCaches) {
        this.context = context;
        this.addedRelations = addedRelations;
        this.deletedRelations = deletedRelations;
        this.indexCache = indexCache;
        this.queryCache = queryCache;
        this.indexStore = indexStore;
        this.schema = schema;
        // useCaches is a Boolean, so a null value here throws NullPointerException on unboxing.
        this.useCaches = useCaches;
    }

    /**
     * The vertices the transaction added that match.
     */
    @Override
    public Iterator<E> getNew(DsegTransaction tx, GraphCentricQuery query) {
        // Takes every added relation, keeps those of the vertex-exists type, maps each to its
        // vertex at position 0, and keeps the vertices the query's condition accepts; all steps
        // run lazily as the caller iterates.
        return (Iterator<E>) Iterators.filter(Iterators.transform(Iterators.filter(tx.addedRelations().getAll().iterator(), this::isVertexExists),
                relation -> relation.getVertex(0)), query::evaluate);
    }

    @Override
    public boolean hasDeletions(DsegTransaction tx, GraphCentricQuery query) {
        // True when the transaction's deleted relations are non-empty at all, even if none of them
        // concern the query.
        return !tx.deletedRelations().isEmpty();
    }

    /**
     * Whether the transaction removed the vertex.
     */
    @Override
    public boolean isDeleted(DsegTransaction tx, GraphCentricQuery query, E element) {
        // Scans every deleted relation on each call, so checking n results against d deletions
        // takes n times d steps. An element counts as deleted when a deleted vertex-exists
        // relation holds it at position 0.
        return tx.deletedRelations().values().stream().anyMatch(relation -> isVertexExists(relation) && relation.getVertex(0).equals(element));
    }

    /**
     * The vertices of the ids the index store gives that match the condition as the transaction sees them.
     */
    @Override
    public Iterator<E> execute(DsegTransaction tx, GraphCentricQuery query, IndexQuery backendQuery, ExpressionPredicate predicate) {
        // Each id the index store returns becomes a vertex through tx.getVertex, and the given
        // predicate then filters the loaded vertices, lazily, as the caller iterates.
        return (Iterator<E>) Iterators.filter(Iterators.transform(indexStore.query(query.getContext(), backendQuery).iterator(),
                tx::getVertex), predicate::test);
    }

    /**
     * Shared by getNew and isDeleted, so both treat the same relation type as marking a vertex's
     * existence.
     */
    private boolean isVertexExists(DsegRelation relation) {
        return relation.getType().equals(schema.implicits().vertexExists());
    }
}
