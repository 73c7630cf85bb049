/*
 * Declares the operations on vertices' properties and edges as adjacency entries. A query object
 * comes from buildQuery and is then run against one vertex by query. Writes go through persist as
 * a batch of mutations keyed by vertex id. Every operation that touches the store takes a query
 * context and may fail with DataStoreException.
 */
package com.datastax.bdp.graph.impl.data.adjacency;

import com.datastax.bdp.gcore.context.Context;
import com.datastax.bdp.gcore.datastore.DataStoreException;
import com.datastax.bdp.graph.api.DsegVertex;
import com.datastax.bdp.graph.impl.element.vertex.id.VertexIdInternal;
import com.datastax.bdp.graph.impl.query.condition.interval.Interval;
import com.datastax.bdp.graph.impl.query.condition.order.OrderList;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyInternal;

import java.util.Map;

import org.apache.tinkerpop.gremlin.structure.Direction;

/**
 * The store of the vertices' properties and edges: one row per relation in the vertex label's
 * property or edge table.
 */
public interface AdjacencyListStore {

    /**
     * Runs a query built by buildQuery for the given vertex and returns its entries.
     */
    AdjacencyListEntries query(Context queryContext, DsegVertex vertex, AdjacencyListQuery query) throws DataStoreException;

    /**
     * The map holds at most one Mutation per vertex id, since its keys cannot repeat.
     */
    void persist(Context queryContext, Map<VertexIdInternal, Mutation> adjacencyListMutations) throws DataStoreException;

    /**
     * Builds the query without touching the store, which is why it has no context and cannot fail
     * with DataStoreException.
     */
    AdjacencyListQuery buildQuery(AdjacencyListIndex adjListIndex, Direction dir, Map<PropertyKeyInternal, Interval> conditions,
                                  OrderList orders, int limit);

    void truncate(Context queryContext) throws DataStoreException;
}
