package com.datastax.bdp.graph.impl.query.graph;

import com.datastax.bdp.gcore.context.TransactionContext;
import com.datastax.bdp.graph.api.DsegElement;
import com.datastax.bdp.graph.impl.data.index.IndexQuery;
import com.datastax.bdp.graph.impl.data.index.IndexResultSet;
import com.datastax.bdp.graph.impl.data.index.IndexStore;
import com.datastax.bdp.graph.impl.datastructures.indexcache.TransactionIndexCache;
import com.datastax.bdp.graph.impl.datastructures.relations.AddedRelationsContainer;
import com.datastax.bdp.graph.impl.datastructures.relations.DeletedRelationsContainer;
import com.datastax.bdp.graph.impl.schema.internal.SchemaInternal;
import com.datastax.dse.byos.shade.com.google.common.cache.Cache;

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
        this.useCaches = useCaches;
    }
}
