/*
 * Runs index and scan queries against the graph keyspace and turns the returned rows into vertex
 * ids. The query method picks one of three paths. Count queries and uncached queries run
 * asynchronously on the injected executor. Cached queries go through fetchThroughCache, which
 * stores results in the shared IndexStoreCache and uses a sentinel entry to mark a fetch in
 * progress. Every path first attaches a profiling event to the statement, and row conversion
 * depends on whether the vertex label uses standard ids or custom id columns.
 */
package com.datastax.bdp.graph.impl.data.index;

import com.bpodgursky.jbool_expressions.Expression;
import com.datastax.bdp.gcore.context.Context;
import com.datastax.bdp.gcore.datastore.CassandraRow;
import com.datastax.bdp.gcore.datastore.Column;
import com.datastax.bdp.gcore.datastore.CqlStatement;
import com.datastax.bdp.gcore.datastore.DataStore;
import com.datastax.bdp.gcore.datastore.DataStoreException;
import com.datastax.bdp.gcore.datastore.Row;
import com.datastax.bdp.gcore.events.EventTimer;
import com.datastax.bdp.graph.api.DsegVertex;
import com.datastax.bdp.graph.config.ConfigurationDefinitions;
import com.datastax.bdp.graph.events.EventStateDefinitions;
import com.datastax.bdp.graph.impl.data.QueryUtils;
import com.datastax.bdp.graph.impl.data.adjacency.GraphCache;
import com.datastax.bdp.graph.impl.element.vertex.id.VertexIdInternal;
import com.datastax.bdp.graph.impl.element.vertex.id.VertexIdInternalGeneralImpl;
import com.datastax.bdp.graph.impl.element.vertex.id.VertexIdInternalStandardImpl;
import com.datastax.bdp.graph.impl.query.condition.order.OrderList;
import com.datastax.bdp.graph.impl.schema.ColumnDefinitions;
import com.datastax.bdp.graph.impl.schema.internal.VertexIndexInternal;
import com.datastax.bdp.graph.impl.schema.internal.VertexLabelInternal;
import com.datastax.bdp.graph.inject.GraphKeyspace;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;
import com.datastax.dse.byos.shade.javax.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.cassandra.cql3.UntypedResultSet;
import org.apache.cassandra.transport.messages.ResultMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexStoreImpl implements IndexStore {
    private final String keyspace;
    private final ExecutorService executor;
    private final DataStore dataStore;

    /**
     * Shared result cache whose hit and miss counters are updated on every path of query,
     * including count queries, which always count as misses.
     */
    public final IndexStoreCache cache;

    private static final Logger log = LoggerFactory.getLogger(IndexStoreImpl.class);

    @Inject
    public IndexStoreImpl(IndexStoreCache cache,
                          @GraphKeyspace String keyspace,
                          @com.datastax.bdp.graph.inject.Query ExecutorService executor,
                          DataStore dataStore) {
        this.cache = cache;
        this.keyspace = keyspace;
        this.executor = executor;
        this.dataStore = dataStore;
    }

    /**
     * Returns a result set whose ids are computed now on the cached path, or when the asynchronous
     * store call completes on the count and uncached paths; store failures on the cached path are
     * thrown here as DataStoreException.
     */
    @Override
    public IndexResultSet query(Context queryContext, IndexQuery query) throws DataStoreException {

        VertexLabelInternal vertexLabel = query.vertexLabel();

        // The cache is used only when the query allows it and the transaction enables either
        // general or store caches; both settings are unboxed, so they must be present in the
        // context.
        boolean useCache = query.usesCache()
                && (queryContext.<Boolean>get(ConfigurationDefinitions.TX_USE_CACHES) || queryContext.<Boolean>get(ConfigurationDefinitions.TX_USE_STORE_CACHES));
        CqlStatement statement = query.getStatement();

        // Count queries never read or fill the cache, even when useCache is true, because this
        // branch is checked first.
        if(query.isCount()) {
            CqlStatement.Options<Iterable<Row>> options =
                    QueryUtils.getConsistencyOptions(CqlStatement.Options.rows(), queryContext, ConfigurationDefinitions.TX_READ_CONSISTENCY);
            setQueryProfile(queryContext, query, false, statement, options);
            cache.getCacheMisses().incrementAndGet();

            // The async options run the statement on the injected executor, so the result wraps a
            // pending rows future.
            return new CountResultSetImpl(dataStore.execute(options.async(executor), statement));
        } else if(useCache) {
            CqlStatement.Options<ResultMessage> options =
                    QueryUtils.getConsistencyOptions(CqlStatement.Options.resultMessage(), queryContext, ConfigurationDefinitions.TX_READ_CONSISTENCY);
            // Profiling starts before the cache lookup, so a cache hit has to end it explicitly
            // inside fetchThroughCache.
            setQueryProfile(queryContext, query, useCache, statement, options);
            ResultMessage result = fetchThroughCache(query, options, statement);
            // Only a ROWS message can be turned into an UntypedResultSet below; any other kind, or
            // null, fails with IllegalStateException.
            Preconditions.checkState(result != null && result.kind == ResultMessage.Kind.ROWS);

            UntypedResultSet rows = UntypedResultSet.create(((ResultMessage.Rows) result).result);
            // The limit is applied here because a cached entry may hold more rows than this query
            // asked for.
            return new IndexResultSetStandardImpl(cacheResultToVertexIds(rows, query.vertexLabel(), query.getLimit()));
        } else {
            CqlStatement.Options<Iterable<Row>> options =
                    QueryUtils.getConsistencyOptions(CqlStatement.Options.rows(), queryContext, ConfigurationDefinitions.TX_READ_CONSISTENCY);
            setQueryProfile(queryContext, query, useCache, statement, options);

            // Ids are mapped in row order once the future completes, with no limit and keeping
            // duplicates, unlike the cached path.
            return new IndexResultSetStandardImpl(
                    dataStore.execute(options.async(executor), statement)
                            .thenApply(rows -> rowsToVertexIds(rows, vertexLabel)));
        }

    }

    /**
     * Wraps the statement, options, cache flag and query type in a profile, starts a timed
     * INDEX_STORE_QUERY event in the context and attaches the timer to the statement.
     */
    private void setQueryProfile(Context queryContext, IndexQuery query, boolean useCache, CqlStatement statement, CqlStatement.Options<?> options) {
        IndexStoreQueryProfile queryProfile = new IndexStoreQueryProfile(statement, options, useCache, query.getType());
        EventTimer<IndexStoreQueryProfile> queryTimer = queryContext.start(EventStateDefinitions.INDEX_STORE_QUERY, queryProfile);
        statement.setProfilingEvent(queryTimer, queryContext);
    }

    /**
     * Converts cached rows to ids in row order, dropping duplicates and keeping at most limit
     * rows; with limit 3 and five rows, rows one to three are added and the fourth row ends the
     * loop because count is already 3. A limit of zero or less yields an empty set.
     */
    private LinkedHashSet<VertexIdInternal> cacheResultToVertexIds(UntypedResultSet result, VertexLabelInternal vertexLabel, int limit) {
        LinkedHashSet<VertexIdInternal> ids = new LinkedHashSet<>(result.size());
        int count = 0;

        if(vertexLabel.hasStandardId()) {
            for(UntypedResultSet.Row row : result) {
                if(count++ >= limit) return ids;
                ids.add(rowToStandardId(vertexLabel, new CassandraRow(row)));
            }
        } else {
            for(UntypedResultSet.Row row : result) {
                if(count++ >= limit) break;
                ids.add(rowToCustomId(vertexLabel, new CassandraRow(row)));
            }
        }

        return ids;
    }

    /**
     * Maps every row to an id with no limit; the id kind is chosen once per result from the label,
     * not per row.
     */
    private ArrayList<VertexIdInternal> rowsToVertexIds(Iterable<Row> result, VertexLabelInternal vertexLabel) {
        ArrayList<VertexIdInternal> ids = new ArrayList<>();

        if(vertexLabel.hasStandardId()) {
            for(Row row : result) {
                ids.add(rowToStandardId(vertexLabel, row));
            }
        } else {
            for(Row row : result) {
                ids.add(rowToCustomId(vertexLabel, row));
            }
        }

        return ids;
    }

    /**
     * Standard ids are built from the community id column read as an int and the member id column
     * read as a long.
     */
    private static VertexIdInternal rowToStandardId(VertexLabelInternal vertexLabel, Row row) {
        return new VertexIdInternalStandardImpl(vertexLabel,
                row.get(ColumnDefinitions.COMMUNITY_ID).intValue(),
                row.get(ColumnDefinitions.MEMBER_ID).longValue());
    }
    /**
     * Custom ids take one value per id column, in the iteration order of the label's id columns,
     * and pass them on as an array.
     */
    private static VertexIdInternal rowToCustomId(VertexLabelInternal vertexLabel, Row row) {
        Collection<Column<?>> idColumns = vertexLabel.idColumns();
        List<Object> id = new ArrayList<>(idColumns.size());
        for(Column column : idColumns) {
            id.add(row.get(column));
        }

        return new VertexIdInternalGeneralImpl(vertexLabel, id.toArray());
    }

    /**
     * Returns a store result, reusing a cached one when possible. A live sentinel means another
     * call is already fetching this key, so this call goes straight to the store without touching
     * the cache. Otherwise this call installs its own sentinel and runs the statement. A non-empty
     * result then replaces the sentinel with a value that expires after the query's cache time.
     */
    @SuppressWarnings("unchecked")
    private ResultMessage fetchThroughCache(final IndexQuery query,
                                            final CqlStatement.Options<ResultMessage> options,
                                            final CqlStatement statement) throws DataStoreException {
        int vertexLabelId = query.vertexLabel().id().getId();
        int indexId = query.getIndex().id().getId();

        // The key prefers a structured form derived from the condition of a simple query on this
        // label and index; when the query is not an IndexQueryImpl or the analysis returns null,
        // the statement text is used instead.
        IndexQueryCacheKey key = null;
        if(query instanceof IndexQueryImpl) {
            SimpleWithinQueryInfo qi = SimpleWithinQueryInfo.extractFromQuery(((IndexQueryImpl) query).getCondition(), vertexLabelId, indexId);
            if (null != qi) {
                log.debug("Analyzed simple query info: {}", qi);
                key = new IndexQueryCacheKey(qi);
            }
        }

        if(null == key) {
            key = new IndexQueryCacheKey(statement.toString());
        }

        GraphCache.GraphCacheValue cached = cache.get(key);

        //Return current result if it has not yet expired and is larger or equal
        if (null != cached && !cached.isExpired()) {
            // A live sentinel counts as a miss and the statement runs uncached; a real entry is
            // reused only if it was fetched with a limit at least as large, so an entry stored
            // with limit 100 serves limit 50 but not limit 200.
            if (cached instanceof GraphCache.CacheSentinel) {
                cache.getCacheMisses().incrementAndGet();
                return dataStore.execute(options, statement);
            } else if (cached.limit >= query.getLimit()) {
                // The store is not called on a hit, so the profiling started in query is ended
                // here.
                cache.getCacheHits().incrementAndGet();

                // We are done profiling the query.
                statement.stopProfiling();

                return cached.data;
            }
        }

        // Reached for a missing entry, an expired entry of either kind, or a live entry whose
        // limit is too small.
        cache.getCacheMisses().incrementAndGet();

        //Sentinel execution
        GraphCache.CacheSentinel sentinel = new GraphCache.CacheSentinel();
        // Only a call whose sentinel is actually in place may later store or remove the entry; if
        // putIfAbsent loses to another call, this call just queries the store.
        boolean sentinelSuccess = true;

        if (null == cached) {
            sentinelSuccess = cache.putIfAbsent(key, sentinel);
        } else {
            // An expired or too-small entry is overwritten unconditionally, so this call owns the
            // key from here on.
            cache.put(key, sentinel);
        }

        boolean sentinelReplaced = false;

        try {
            ResultMessage result = dataStore.execute(options, statement);
            // Empty ROWS results are not cached, so the next call queries the store again;
            // messages of other kinds are cached.
            if (sentinelSuccess && (!(result instanceof ResultMessage.Rows) || !((ResultMessage.Rows)result).result.isEmpty())) {
                // A cache time of 30 seconds, for example, stores an expiry 30000 ms after now.
                long expirationTime = System.currentTimeMillis() + query.getCacheTime().toMillis();
                cache.replace(
                        key,
                        sentinel,
                        new GraphCache.GraphCacheValue(expirationTime, query.getLimit(), result));
                sentinelReplaced = true;
            }

            return result;
        } finally {
            // Drops the sentinel this call installed whenever it was not replaced by a real value,
            // such as on an empty result, a failed store call or a failed replace.
            if (sentinelSuccess && !sentinelReplaced)
                cache.remove(key);
        }
    }

    /**
     * Wraps the label and limit into a query bound to this store's keyspace; it is run later
     * through query.
     */
    @Override
    public IndexQuery buildScanQuery(VertexLabelInternal vertexLabel, int limit) {
        return new IndexScanQueryImpl(keyspace, vertexLabel, limit);
    }

    /**
     * Binds the index, condition, ordering, limit and search-filter flag to this store's keyspace;
     * query then decides whether the result is counted, cached or read directly.
     */
    @Override
    public IndexQuery buildIndexQuery(VertexIndexInternal index, Expression<DsegVertex> condition, OrderList orders, int limit, boolean bypassSearchFilterCache) {
        return new IndexQueryImpl(keyspace, index, orders, condition, limit, bypassSearchFilterCache);
    }
}
