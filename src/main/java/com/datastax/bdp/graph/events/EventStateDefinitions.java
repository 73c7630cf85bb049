/*
 * Declares two state types for timing store queries, one for the adjacency store and one for the
 * index store, each with an id, a description, Long as its first type and that store's query
 * profile class.
 */
package com.datastax.bdp.graph.events;

import com.datastax.bdp.gcore.events.StateType;
import com.datastax.bdp.graph.impl.data.adjacency.AdjacencyStoreQueryProfile;
import com.datastax.bdp.graph.impl.data.index.IndexStoreQueryProfile;

/**
 * The timed events of the graph's stores.
 */
public final class EventStateDefinitions {

    public static final StateType<Long, AdjacencyStoreQueryProfile> ADJ_STORE_QUERY =
            new StateType<>("adjacency-store-query", "A query of the adjacency store", Long.class, AdjacencyStoreQueryProfile.class);

    public static final StateType<Long, IndexStoreQueryProfile> INDEX_STORE_QUERY =
            new StateType<>("index-store-query", "A query of the index store", Long.class, IndexStoreQueryProfile.class);

    private EventStateDefinitions() {
    }
}
