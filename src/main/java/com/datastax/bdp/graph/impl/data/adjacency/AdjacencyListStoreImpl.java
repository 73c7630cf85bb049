/*
 * Reads and writes the per-vertex property and edge rows of a graph keyspace through a DataStore,
 * with an optional result cache and a broadcast read path for partitioned vertex tables. query
 * picks one of three read paths: a broadcast through StatementMessenger for partitioned queries, a
 * synchronous cache-backed read through fetchThroughCache, or an asynchronous DataStore read; each
 * wraps the returned rows as AdjacencyListEntryImpl objects. persist turns a map of per-vertex
 * mutations into CQL deletes and updates through getStatements and runs them either as one logged
 * batch or as unlogged batches grouped by partition key and split by chunkingSize. truncate
 * empties the property and edge tables of every vertex label and then clears the cache. The
 * keyspace, schema, cache and executor are shared by all of these paths.
 */
package com.datastax.bdp.graph.impl.data.adjacency;

import com.datastax.bdp.gcore.context.Context;
import com.datastax.bdp.gcore.datastore.CassandraRow;
import com.datastax.bdp.gcore.datastore.Column;
import com.datastax.bdp.gcore.datastore.CqlStatement;
import com.datastax.bdp.gcore.datastore.CrudQueryBuilder;
import com.datastax.bdp.gcore.datastore.DataStore;
import com.datastax.bdp.gcore.datastore.DataStoreException;
import com.datastax.bdp.gcore.datastore.Row;
import com.datastax.bdp.gcore.datastore.Statement;
import com.datastax.bdp.gcore.events.EventTimer;
import com.datastax.bdp.graph.api.DsegVertex;
import com.datastax.bdp.graph.api.model.Cardinality;
import com.datastax.bdp.graph.config.ConfigurationDefinitions;
import com.datastax.bdp.graph.events.EventStateDefinitions;
import com.datastax.bdp.graph.impl.data.QueryUtils;
import com.datastax.bdp.graph.impl.element.vertex.id.VertexIdInternal;
import com.datastax.bdp.graph.impl.query.condition.interval.Interval;
import com.datastax.bdp.graph.impl.query.condition.order.OrderList;
import com.datastax.bdp.graph.impl.schema.internal.EdgeLabelInternal;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.RelationType;
import com.datastax.bdp.graph.impl.schema.internal.RelationType.Category;
import com.datastax.bdp.graph.impl.schema.internal.SchemaInternal;
import com.datastax.bdp.graph.impl.schema.internal.VertexLabelInternal;
import com.datastax.bdp.graph.inject.GraphKeyspace;
import com.datastax.bdp.graph.inject.Query;
import com.datastax.bdp.graph.inject.UserName;
import com.datastax.bdp.graph.traversalmsg.StatementMessenger;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;
import com.datastax.dse.byos.shade.com.google.common.base.Throwables;
import com.datastax.dse.byos.shade.com.google.common.collect.Iterables;
import com.datastax.dse.byos.shade.com.google.common.collect.LinkedHashMultimap;
import com.datastax.dse.byos.shade.com.google.common.collect.Multimap;
import com.datastax.dse.byos.shade.javax.inject.Inject;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Function;

import org.apache.cassandra.auth.AuthenticatedUser;
import org.apache.cassandra.auth.Permission;
import org.apache.cassandra.auth.permission.CorePermission;
import org.apache.cassandra.cql3.UntypedResultSet;
import org.apache.cassandra.service.ClientState;
import org.apache.cassandra.transport.messages.ResultMessage;
import org.apache.tinkerpop.gremlin.structure.Direction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.datastax.bdp.graph.config.ConfigurationDefinitions.TX_READ_CONSISTENCY;
import static com.datastax.bdp.graph.config.ConfigurationDefinitions.TX_TIMESTAMP;
import static com.datastax.bdp.graph.config.ConfigurationDefinitions.TX_WRITE_CONSISTENCY;
import static com.datastax.bdp.graph.config.ConfigurationDefinitions.USE_LOGGED_BATCH;
import static com.datastax.bdp.graph.impl.data.QueryUtils.compressVertexId;
import static com.datastax.bdp.graph.impl.data.QueryUtils.getConsistencyOptions;
import static com.datastax.bdp.graph.impl.data.QueryUtils.getTableName;
import static com.datastax.bdp.graph.impl.data.QueryUtils.writeVertexIdCondition;
import static com.datastax.bdp.graph.impl.schema.ColumnDefinitions.ADJACENT_LABEL_ID;
import static com.datastax.bdp.graph.impl.schema.ColumnDefinitions.ADJACENT_VERTEX_ID;
import static com.datastax.bdp.graph.impl.schema.ColumnDefinitions.EDGE_EXISTS;
import static com.datastax.bdp.graph.impl.schema.ColumnDefinitions.EDGE_ID;
import static com.datastax.bdp.graph.impl.schema.ColumnDefinitions.EDGE_LABEL_ID;
import static com.datastax.bdp.graph.impl.schema.ColumnDefinitions.PROPERTY_ID;
import static com.datastax.bdp.graph.impl.schema.ColumnDefinitions.PROPERTY_KEY_ID;
import static com.datastax.bdp.graph.impl.schema.ColumnDefinitions.SIMPLE_EDGE_ID;

public class AdjacencyListStoreImpl implements AdjacencyListStore {

    private static final Logger logger = LoggerFactory.getLogger(AdjacencyListStoreImpl.class);


    /**
     * Bound as the EDGE_ID clustering value for Single-cardinality edge labels, in both deletes
     * and additions. This gives each label, direction and adjacent-vertex combination one row, and
     * the real edge id is written to SIMPLE_EDGE_ID instead.
     */
    public static final UUID ZERO_UUID = new UUID(0, 0);

    /**
     * Holds results keyed by AdjacencyListCacheKey for fetchThroughCache; truncate clears it.
     */
    private final AdjacencyListStoreCache cache;
    /**
     * Runs the asynchronous DataStore calls and the blocking wait on broadcast results.
     */
    private ExecutorService executor;
    private DataStore dataStore;
    private SchemaInternal schema;
    private StatementMessenger statementMessenger;
    /**
     * Must be present when the data store requires authentication on the partitioned read path,
     * otherwise query throws IllegalArgumentException.
     */
    private Optional<AuthenticatedUser> user;
    /**
     * Every generated statement and broadcast targets this keyspace; the permission check strips a
     * trailing "_pvt" from it.
     */
    private String keyspace;

    /**
     * Stores the injected collaborators; nothing is read or executed until a query, persist or
     * truncate call.
     */
    @Inject
    public AdjacencyListStoreImpl(final AdjacencyListStoreCache cache,
                                  final @GraphKeyspace String keyspace,
                                  final @Query ExecutorService executor,
                                  final DataStore dataStore,
                                  final SchemaInternal schema,
                                  final StatementMessenger statementMessenger,
                                  final @UserName Optional<AuthenticatedUser> user) {
        this.cache = cache;
        this.keyspace = keyspace;
        this.executor = executor;
        this.dataStore = dataStore;
        this.schema = schema;
        this.statementMessenger = statementMessenger;
        this.user = user;
    }

    /**
     * Adds a TTL clause only when the entry carries a TTL, converting it to whole seconds, so a
     * TTL of 90.5 seconds binds 90. Values are appended to parameters in call order, so the order
     * of these helper calls fixes the order of bound values.
     */
    private static void addTTL(CrudQueryBuilder qb, List<Object> parameters, AdjacencyListEntry mutation) {
        Duration ttl = mutation.getTTL();
        if (null != ttl) {
            qb.ttl();
            parameters.add((int) ttl.getSeconds());
        }
    }

    /**
     * Always adds a timestamp clause bound to the given value, which callers take from epoch
     * milliseconds.
     */
    private static void addTimestamp(CrudQueryBuilder qb, List<Object> parameters, long timestamp) {
        qb.timestamp();
        parameters.add(timestamp);
    }

    /**
     * Builds the statement once and returns entries backed by a future, except on the cache path,
     * which reads synchronously and returns materialised entries. The cache path casts the query
     * to AdjacencyListQueryImpl, so it needs queries created by buildQuery.
     */
    @Override
    public AdjacencyListEntries query(final Context queryContext,
                                      final DsegVertex vertex,
                                      final AdjacencyListQuery query) throws DataStoreException {

        // An empty query returns the shared empty result without building a statement or starting
        // a profiling timer.
        if (query.isEmpty()) return AdjacencyListEntriesStandardImpl.EMPTY;

        final VertexLabelInternal vertexLabel = vertex.vertexLabel();
        final Category resultType = query.getResultType();
        // Iterables.transform gives a lazy view, so rows are wrapped only as the caller iterates,
        // and again on each new iteration.
        final Function<Iterable<Row>, Iterable<AdjacencyListEntry>> rowsToEntries = rows -> Iterables.transform(rows,
                                                                                                                row -> new AdjacencyListEntryImpl(vertexLabel,
                                                                                                                                                  resultType,
                                                                                                                                                  row));

        final CompletableFuture<Iterable<AdjacencyListEntry>> entryFuture;
        // The partitioned flag is passed in so the same query object shapes the statement for
        // either the broadcast or the local read.
        final CqlStatement statement = query.getStatement(vertex, query.isPartitioned());

        logger.debug("Querying vertex with ID {} (PVT={})", vertex.id(), query.isPartitioned());

        if (query.isPartitioned()) {
            logger.debug("Entering PVT read path for statement {}", statement);

            logger.warn("Partitioned Vertex Tables (PVTs) are an experimental feature for handling supernodes " +
                        "that are DEPRECATED and will be removed in a future release.");

            // Profile for the broadcast read: cache and index flags are false, and the last flag
            // is true where setQueryProfile passes false.
            AdjacencyStoreQueryProfile queryProfile = new AdjacencyStoreQueryProfile(statement,
                                                                                     CqlStatement.Options.rows(),
                                                                                     false,
                                                                                     false, true);
            EventTimer<AdjacencyStoreQueryProfile> queryTimer = queryContext.start(EventStateDefinitions.ADJ_STORE_QUERY,
                                                                                   queryProfile);

            statement.setProfilingEvent(queryTimer, queryContext);

            // Logs the stored user into a fresh ClientState and checks SELECT on the base keyspace
            // before any broadcast is sent.
            if (dataStore.requiresAuthentication()) {
                Preconditions.checkArgument(user.isPresent(), "Authentication is required");

                ClientState clientState = ClientState.forExternalCalls(null);
                clientState.login(user.get());

                // Only a trailing "_pvt" is removed, so "graph_pvt" becomes "graph" while "graph"
                // is left unchanged.
                String baseKS = keyspace.replaceAll("_pvt$", "");
                Permission selectPerm = CorePermission.SELECT;

                logger.debug("Checking access: user={} ks={} perm={}",
                             clientState.getUser(),
                             baseKS,
                             selectPerm);

                clientState.hasKeyspaceAccess(baseKS, selectPerm); // this will throw UnauthorizedException if user does not have the permissions
            }

            // Broadcasts the statement for this keyspace and returns a plain Future holding all
            // collected rows.
            final Future<Collection<Row>> pvtRowsFuture = statementMessenger.sendBroadcast(keyspace, statement);

            logger.debug("Created PVT future: {}", pvtRowsFuture);

            // Adapts the plain Future by blocking an executor thread on get. Checked exceptions
            // become RuntimeException, and the finally block stops the timer whether the wait
            // succeeds or fails.
            CompletableFuture<Collection<Row>> listenablePvtFuture = CompletableFuture.supplyAsync(() ->
            {
                try {
                    return pvtRowsFuture.get();
                } catch (InterruptedException | ExecutionException e) {
                    throw new RuntimeException(e);
                } finally {
                    queryTimer.stop();
                }
            }, executor);

            entryFuture = listenablePvtFuture.thenApply(rowsToEntries);
        } else {
            // The cache is used only when the query allows it and the context enables either the
            // general caches or the store caches.
            final boolean usesCache = query.usesCache() && (queryContext.get(ConfigurationDefinitions.TX_USE_CACHES)
                                                            || queryContext.get(ConfigurationDefinitions.TX_USE_STORE_CACHES));

            if (usesCache) {
                logger.debug("Query uses cache");
                // Asks for a raw ResultMessage rather than rows so the same object can be stored
                // in the cache and returned on later hits.
                CqlStatement.Options<ResultMessage> options = getConsistencyOptions(CqlStatement.Options.resultMessage(),
                                                                                    queryContext,
                                                                                    TX_READ_CONSISTENCY);

                logger.debug("Query Options are {}", options);

                setQueryProfile(queryContext, query, statement, usesCache, options);

                ResultMessage result = fetchThroughCache(vertex, query, options, statement);
                // Throws IllegalStateException unless a ROWS message came back, whether from the
                // cache or from the store.
                Preconditions.checkState(null != result && result.kind == ResultMessage.Kind.ROWS);

                UntypedResultSet untypedRows = UntypedResultSet.create(((ResultMessage.Rows) result).result);
                // The limit is applied here because a cached message may hold more rows than this
                // query asked for.
                return cacheResultsToEntries(untypedRows, vertex, query.getResultType(), (AdjacencyListQueryImpl) query);
            } else {
                // Asynchronous options on the executor, so the caller receives a future and the
                // store call does not block this thread.
                CqlStatement.Options<CompletableFuture<Iterable<Row>>> options = getConsistencyOptions(CqlStatement.Options.rows(),
                                                                                                       queryContext,
                                                                                                       TX_READ_CONSISTENCY).async(executor);

                logger.debug("Query Options are {}", options);
                setQueryProfile(queryContext, query, statement, usesCache, options);

                CompletableFuture<Iterable<Row>> localResult = dataStore.execute(options, statement);
                entryFuture = localResult.thenApply(rowsToEntries);
            }
        }

        return new AdjacencyListEntriesStandardImpl(entryFuture);
    }

    /**
     * Starts an ADJ_STORE_QUERY timer with a profile of the statement, options, cache use and
     * index use, and attaches it to the statement. On a cache hit the statement never runs, so
     * fetchThroughCache stops profiling itself.
     */
    private void setQueryProfile(Context queryContext, AdjacencyListQuery query, CqlStatement statement, boolean usesCache, Statement.Options options) {
        AdjacencyStoreQueryProfile queryProfile = new AdjacencyStoreQueryProfile(statement,
                                                                                 options,
                                                                                 usesCache,
                                                                                 query.usesIndex(),
                                                                                 false);
        logger.debug("Query profile is {}", queryProfile);

        EventTimer<AdjacencyStoreQueryProfile> queryTimer = queryContext.start(EventStateDefinitions.ADJ_STORE_QUERY,
                                                                               queryProfile);

        statement.setProfilingEvent(queryTimer, queryContext);
    }

    /**
     * Copies at most query.getLimit() rows in result order. A cached message fetched with limit
     * 100, read by a query with limit 10, yields its first 10 rows, and a limit of 0 yields an
     * empty result.
     */
    private static AdjacencyListEntries cacheResultsToEntries(UntypedResultSet result,
                                                              DsegVertex vertex,
                                                              Category category,
                                                              AdjacencyListQueryImpl query) {
        // Capacity is sized to the whole result even when the limit cuts the copy short.
        ArrayList<AdjacencyListEntry> entries = new ArrayList<>(result.size());
        int count = 0;
        int limit = query.getLimit();
        for (UntypedResultSet.Row row : result) {
            if (count >= limit)
                break;
            entries.add(new AdjacencyListEntryImpl(vertex.vertexLabel(), category, new CassandraRow(row)));
            count++;
        }
        return new AdjacencyListEntriesStandardImpl(entries);
    }

    /**
     * Synchronous read that consults the cache and loads it on a miss, using a sentinel value to
     * mark a key whose content is being fetched. Throws IllegalArgumentException unless the
     * query's cache time is positive.
     */
    private ResultMessage fetchThroughCache(DsegVertex vertex,
                                            AdjacencyListQuery query,
                                            CqlStatement.Options<ResultMessage> options,
                                            CqlStatement statement) throws DataStoreException {
        Preconditions.checkArgument(query.getCacheTime().compareTo(Duration.ZERO) > 0);

        // The key holds the vertex label id and the compressed vertex id, so equal ids under
        // different labels get separate keys.
        int vertexLabelId = vertex.vertexLabel().id().getId();
        ByteBuffer vertexId = compressVertexId(vertex.vertexLabel(), vertex.assignedId().getSubIds());

        final AdjacencyListCacheKey key;
        // Edge queries with a specific relation type get a key that also holds the edge label id
        // and direction. Edge queries without one share an all-edges key, property queries share
        // an all-properties key, and any other category throws AssertionError.
        if (query.getResultType().isEdgeLabel()) {
            AdjacencyListIndex adjListIndex = ((AdjacencyListQueryImpl) query).getAdjacencyListIndex();
            if (adjListIndex.hasRelationType()) {
                final RelationType type = adjListIndex.relationType();
                Preconditions.checkState(type.category().isEdgeLabel());
                final int edgeLabelId = type.id().getId();
                final Direction direction = adjListIndex.direction();
                key = AdjacencyListCacheKey.createSingleEdgeKey(vertexLabelId, vertexId, edgeLabelId, direction);
            } else {
                key = AdjacencyListCacheKey.createAllEdgesKey(vertexLabelId, vertexId);
            }
        } else if (query.getResultType().isPropertyKey()) {
            key = AdjacencyListCacheKey.createAllPropertiesKey(vertexLabelId, vertexId);
        } else {
            throw new AssertionError();
        }

        Preconditions.checkState(null != key);

        GraphCache.GraphCacheValue cached = cache.get(key);
        // An expired value is ignored here and falls through to the miss path, where it is
        // overwritten rather than added with putIfAbsent.
        if (null != cached && !cached.isExpired()) {
            if (cached instanceof GraphCache.CacheSentinel) {
                // another query is retrieving the content and replace the sentinel object
                // we could wait & loop, but we just query directly
                // TODO: wait for other query and retry
                cache.getCacheMisses().incrementAndGet();
                return dataStore.execute(options, statement);
            } else if (cached.limit >= query.getLimit()) {
                cache.getCacheHits().incrementAndGet();
                statement.stopProfiling();
                return cached.data;
            }
        }

        // Reached when the key is absent, expired, or cached with a smaller limit.
        cache.getCacheMisses().incrementAndGet();

        GraphCache.CacheSentinel sentinel = new GraphCache.CacheSentinel();

        final boolean sentinelSuccess;
        if (null == cached) {
            // We've to use putIfAbsent in case another query (concurrently) adds the value
            // and in this case, we won't replace the sentinel.
            sentinelSuccess = cache.putIfAbsent(key, sentinel);
        } else {
            // A stale or too-small value is overwritten unconditionally, so this query always owns
            // the sentinel in this branch.
            cache.put(key, sentinel);
            sentinelSuccess = true;
        }

        boolean sentinelReplaced = false;
        try {
            ResultMessage result = dataStore.execute(options, statement);
            // Stores the result only if this query installed the sentinel and the result is not an
            // empty ROWS message, so empty results are re-read on every call. With a 60 second
            // cache time the entry expires 60000 ms from now. replace swaps in the value only
            // while the sentinel is still the current value.
            if (sentinelSuccess &&
                (result instanceof ResultMessage.Rows
                 ? !((ResultMessage.Rows) result).result.isEmpty()
                 : true)) {
                long expirationTime = System.currentTimeMillis() + query.getCacheTime().toMillis();
                cache.replace(key, sentinel, new GraphCache.GraphCacheValue(expirationTime, query.getLimit(), result));
                sentinelReplaced = true;
            }
            return result;
        } finally {
            // Removes the sentinel this query installed when no value replaced it, after an empty
            // result or a failure while reading or replacing. Otherwise it would keep sending later
            // queries for this key straight to the store.
            if (sentinelSuccess && !sentinelReplaced) {
                cache.remove(key);
            }
        }
    }

    /**
     * Writes all mutations with one delete timestamp and one insert timestamp shared by every
     * vertex in the map. Checked exceptions from the asynchronous path are rethrown unchecked.
     */
    @Override
    public void persist(final Context queryContext,
                        final Map<VertexIdInternal, Mutation> adjacencyListMutations) throws DataStoreException {

        final long deleteTimestamp, insertTimestamp;

        // Without a transaction timestamp, both values come from the context's unique time source.
        // With one at 1000 ms, deletes use 1000 and inserts use 1001, so under Cassandra's
        // last-write-wins rule an addition beats a deletion of the same cell within this call.
        if (!queryContext.has(TX_TIMESTAMP)) {
            deleteTimestamp = queryContext.getTimeProvider().unique().toEpochMilli();
            insertTimestamp = queryContext.getTimeProvider().unique().toEpochMilli();
        } else {
            Instant timestamp = queryContext.get(TX_TIMESTAMP);
            deleteTimestamp = timestamp.toEpochMilli();
            insertTimestamp = deleteTimestamp + 1;
        }

        CqlStatement.Options<Iterable<Row>> options = getConsistencyOptions(CqlStatement.Options.rows(),
                                                                            queryContext,
                                                                            TX_WRITE_CONSISTENCY);

        logger.debug("Query Options are {}", options);

        // pvtsBeingDeleted is true when any vertex in the map deletes an edge whose label has a
        // partition for that direction. Because it is computed over the whole map, one such
        // deletion changes how getStatements treats every vertex in this call.
        try {

            // We pass this variable down to the statement construction method to enable the edge deletion piece.
            boolean pvtsBeingDeleted = adjacencyListMutations.entrySet().stream()
                    .flatMap(entry -> entry.getValue().getDeletions().stream()
                            .filter(deletion -> deletion.getRelationType().category().isEdgeLabel()
                                    && schema.vertexLabel(entry.getKey().getVertexLabelId())
                                    .partitionExists((EdgeLabelInternal) (deletion.getRelationType()),
                                            deletion.getDirection(), false).
                                            isPresent()))
                    .findAny().isPresent();

            // The logged path sends the statements of all vertices as a single logged batch, with
            // no chunking.
            if (queryContext.get(USE_LOGGED_BATCH)) {
                List<CqlStatement> statements = new ArrayList<>();

                for (Map.Entry<VertexIdInternal, Mutation> mutation : adjacencyListMutations.entrySet()) {
                    statements.addAll(getStatements(mutation.getKey(),
                                                    mutation.getValue(),
                                                    deleteTimestamp,
                                                    insertTimestamp,
                                                    pvtsBeingDeleted));
                }
                dataStore.execute(options, CqlStatement.loggedBatch(statements));
            } else {
                // Groups statements by partition-key values in first-seen order, so each unlogged
                // batch targets one set of partition values.
                Multimap<List<Object>, CqlStatement> statementsByPartition = LinkedHashMultimap.create();
                for (Map.Entry<VertexIdInternal, Mutation> entry : adjacencyListMutations.entrySet()) {
                    VertexLabelInternal vertexLabel = schema.vertexLabel(entry.getKey().getVertexLabelId());
                    // The key is the leading sub-ids, one for each ROUTING or PARTITION id column.
                    // A vertex with three sub-ids and two such columns is grouped by its first
                    // two. The list holds only the values, not the label.
                    Set<Column<?>> partitionColumns = vertexLabel.idColumns().filter(Column.Type.ROUTING, Column.Type.PARTITION);
                    List<Object> partitionKey = Arrays.asList(entry.getKey().getSubIds()).subList(0, partitionColumns.size());
                    List<CqlStatement> statements = getStatements(entry.getKey(),
                                                                  entry.getValue(),
                                                                  deleteTimestamp,
                                                                  insertTimestamp,
                                                                  pvtsBeingDeleted);
                    statementsByPartition.putAll(partitionKey, statements);
                }
                List<CompletableFuture<Iterable<Row>>> futures = new ArrayList<>();
                for (Map.Entry<List<Object>, Collection<CqlStatement>> partitionEntry : statementsByPartition.asMap().entrySet()) {
                    // Splits each group into batches of chunkingSize. For example, 2500 statements
                    // with a size of 1000 become batches of 1000, 1000 and 500, each run
                    // asynchronously.
                    Iterables.partition(partitionEntry.getValue(), chunkingSize).forEach(batch -> {
                        futures.add(dataStore.execute(options.async(executor), CqlStatement.unloggedBatch(batch)));
                    });
                }
                // Blocks until every batch finishes; if any batch fails, get throws
                // ExecutionException.
                CompletableFuture.allOf(futures.toArray(new CompletableFuture[futures.size()])).get();
            }

        } catch (InterruptedException e) {
            // Throwables.propagate wraps checked exceptions in RuntimeException and rethrows
            // unchecked ones unchanged; for execution failures the underlying cause is what gets
            // rethrown.
            Throwables.propagate(e);
        } catch (ExecutionException e) {
            Throwables.propagate(e.getCause());
        }
    }

    /**
     * Builds one vertex's statements in a fixed order: property deletes, then edge deletes, then
     * additions. Deletes use deleteTimestamp and additions use insertTimestamp.
     */
    private List<CqlStatement> getStatements(VertexIdInternal vertexId,
                                             Mutation mutations,
                                             long deleteTimestamp,
                                             long insertTimestamp,
                                             boolean pvtsBeingDeleted) {
        List<CqlStatement> statements = new ArrayList<>();
        VertexLabelInternal vertexLabel = schema.vertexLabel(vertexId.getVertexLabelId());

        // When the vertex entry is deleted, its relation entries are cleaned up as well.

        boolean vertexIsBeingDeleted = mutations.getDeletions().stream()
                .anyMatch(mutation -> mutation.getRelationType().equals(schema.implicits().vertexExists()));

        // A deletion of the implicit vertex-exists type becomes one delete keyed only on the
        // vertex id, clearing its property-table rows instead of building per-property deletes.
        if (vertexIsBeingDeleted) {
            List<Object> parameters = new ArrayList<>();

            CrudQueryBuilder qb = CrudQueryBuilder.delete();

            addTimestamp(qb, parameters, deleteTimestamp);

            writeVertexIdCondition(qb, vertexLabel, vertexId, parameters);
            statements.add(generateStatement(qb, vertexLabel, Category.PropertyKey, parameters));
        } else {
            mutations.getDeletions().stream().filter(m -> m.getRelationType().category().isPropertyKey()).forEach(mutation -> {
                List<Object> deleteParameters = new ArrayList<>();

                CrudQueryBuilder deleteQb = CrudQueryBuilder.delete();
                // A partial entry deletes only the listed meta-property columns; otherwise the
                // whole row is deleted.
                if (mutation.isPartialEntry()) {
                    for (PropertyKeyInternal metaKey : mutation.getProperties().keySet()) {
                        deleteQb.addColumn(metaKey.getRelationColumn());
                    }
                }
                addTimestamp(deleteQb, deleteParameters, deleteTimestamp);

                writeVertexIdCondition(deleteQb, vertexLabel, vertexId, deleteParameters);

                // A property row is addressed by the vertex id plus the property key id and
                // property id.
                deleteQb.andEqualCondition(PROPERTY_KEY_ID);
                deleteParameters.add(mutation.getRelationType().id().getId());

                deleteQb.andEqualCondition(PROPERTY_ID);
                deleteParameters.add(mutation.getRelationId().asUUID());

                statements.add(generateStatement(deleteQb, vertexLabel, Category.PropertyKey, deleteParameters));
            });
        }

        // The edge table is cleared in one delete only when the vertex is deleted and no
        // partitioned edge deletion occurs anywhere in this persist call. Otherwise per-edge
        // deletes are built, and labels with a partition for that direction get no statement here.
        if (vertexIsBeingDeleted && pvtsBeingDeleted == false) {
            List<Object> parameters = new ArrayList<>();

            CrudQueryBuilder qb = CrudQueryBuilder.delete();

            addTimestamp(qb, parameters, deleteTimestamp);

            writeVertexIdCondition(qb, vertexLabel, vertexId, parameters);
            statements.add(generateStatement(qb, vertexLabel, Category.EdgeLabel, parameters));
        } else {
            mutations.getDeletions().stream().filter(m -> m.getRelationType().category().isEdgeLabel()).forEach(mutation -> {
                if (!vertexLabel.partitionExists((EdgeLabelInternal) (mutation.getRelationType()), mutation.getDirection(), false).isPresent()) {
                    List<Object> deleteParameters = new ArrayList<>();

                    CrudQueryBuilder deleteQb = CrudQueryBuilder.delete();

                    if (mutation.isPartialEntry()) {
                        for (PropertyKeyInternal metaKey : mutation.getProperties().keySet()) {
                            deleteQb.addColumn(metaKey.getRelationColumn());
                        }
                    }

                    addTimestamp(deleteQb, deleteParameters, deleteTimestamp);

                    writeVertexIdCondition(deleteQb, vertexLabel, vertexId, deleteParameters);

                    deleteQb.andEqualCondition(EDGE_LABEL_ID);
                    // The bound label value is derived from both the direction and the label id.
                    deleteParameters.add(QueryUtils.getCompressedEdgeLabelId(mutation.getDirection(), mutation.getRelationType().id().getId()));

                    deleteQb.andEqualCondition(ADJACENT_VERTEX_ID);
                    VertexLabelInternal otherLabel = schema.vertexLabel(mutation.getOtherVertexId().getVertexLabelId());
                    deleteParameters.add(compressVertexId(otherLabel, mutation.getOtherVertexId().getSubIds()));

                    deleteQb.andEqualCondition(ADJACENT_LABEL_ID);
                    // The adjacent vertex label id is bound as a short.
                    deleteParameters.add((short) mutation.getOtherVertexId().getVertexLabelId().getId());

                    deleteQb.andEqualCondition(EDGE_ID);
                    // Single-cardinality edges are matched on ZERO_UUID, the same clustering value
                    // the addition path writes.
                    if (mutation.getRelationType().cardinality() == Cardinality.Single) {
                        deleteParameters.add(ZERO_UUID);
                    } else {
                        deleteParameters.add(mutation.getRelationId().asUUID());
                    }

                    statements.add(generateStatement(deleteQb, vertexLabel, Category.EdgeLabel, deleteParameters));
                }
            });
        }

        // Additions are updates, so they write the row whether or not it exists. The TTL is bound
        // before the timestamp, matching the order of the builder calls.
        mutations.getAdditions().forEach(mutation -> {
            List<Object> additionParameters = new ArrayList<>();
            CrudQueryBuilder additionQb = CrudQueryBuilder.update();

            RelationType type = mutation.getRelationType();

            addTTL(additionQb, additionParameters, mutation);
            addTimestamp(additionQb, additionParameters, insertTimestamp);

            if (type.category().isPropertyKey()) {
                final PropertyKeyInternal propertyKey = (PropertyKeyInternal) type;
                additionQb.setColumn(propertyKey.getVertexColumn());
                // A property addition without a value throws IllegalArgumentException.
                Preconditions.checkArgument(mutation.getPropertyValue() != null);
                additionParameters.add(mutation.getPropertyValue());

                // Meta-property columns are set before the where conditions, so their values come
                // before the id values in the parameter list.
                updateMetaPropertyColumns(additionQb, mutation, additionParameters);

                writeVertexIdCondition(additionQb, vertexLabel, vertexId, additionParameters);

                additionQb.andEqualCondition(PROPERTY_KEY_ID);
                additionParameters.add(type.id().getId());

                additionQb.andEqualCondition(PROPERTY_ID);
                additionParameters.add(mutation.getRelationId().asUUID());

                statements.add(generateStatement(additionQb, vertexLabel, type.category(), additionParameters));
            } else {
                // Additions for labels with a partition in this direction produce no statement
                // here.
                if (!vertexLabel.partitionExists((EdgeLabelInternal) type, mutation.getDirection(), false).isPresent()) {
                    updateMetaPropertyColumns(additionQb, mutation, additionParameters);

                    // For Single cardinality, the real edge id goes in SIMPLE_EDGE_ID because
                    // EDGE_ID is fixed at ZERO_UUID, so a later edge to the same adjacent vertex
                    // overwrites this row.
                    if (type.cardinality() == Cardinality.Single) {
                        additionQb.setColumn(SIMPLE_EDGE_ID);
                        additionParameters.add(mutation.getRelationId().asUUID());
                    }

                    // Setting EDGE_EXISTS to true gives the row a written value even when the edge
                    // has no meta-properties.
                    additionQb.setColumn(EDGE_EXISTS);
                    additionParameters.add(true);

                    writeVertexIdCondition(additionQb, vertexLabel, vertexId, additionParameters);

                    additionQb.andEqualCondition(EDGE_LABEL_ID);
                    additionParameters.add(QueryUtils.getCompressedEdgeLabelId(mutation.getDirection(), type.id().getId()));

                    additionQb.andEqualCondition(ADJACENT_VERTEX_ID);
                    VertexLabelInternal otherLabel = schema.vertexLabel(mutation.getOtherVertexId().getVertexLabelId());
                    additionParameters.add(compressVertexId(otherLabel, mutation.getOtherVertexId().getSubIds()));

                    additionQb.andEqualCondition(ADJACENT_LABEL_ID);
                    additionParameters.add((short) mutation.getOtherVertexId().getVertexLabelId().getId());

                    additionQb.andEqualCondition(EDGE_ID);
                    if (type.cardinality() == Cardinality.Single) {
                        additionParameters.add(ZERO_UUID);
                    } else {
                        additionParameters.add(mutation.getRelationId().asUUID());
                    }

                    statements.add(generateStatement(additionQb, vertexLabel, type.category(), additionParameters));
                }
            }
        });

        return statements;
    }


    /**
     * Generates a DSE consumable CQL query.
     */
    private CqlStatement generateStatement(CrudQueryBuilder qb,
                                           VertexLabelInternal vertexLabel,
                                           Category category,
                                           List<Object> parameters) {
        // The table is chosen by vertex label and category, so property rows and edge rows for a
        // label go to separate tables.
        return qb.keyspace(keyspace)
                .table(getTableName(vertexLabel, category))
                .getStatement(parameters.toArray());
    }


    /**
     * Sets one column per meta-property and appends its value during the same map iteration, so
     * columns and values stay in matching order.
     */
    private int updateMetaPropertyColumns(CrudQueryBuilder qb, AdjacencyListEntry mutation, List<Object> parameters) {
        mutation.getProperties().forEach((propKey, value) -> {
            qb.setColumn(propKey.getRelationColumn());
            parameters.add(value);
        });

        return mutation.getProperties().size();
    }


    /**
     * Passes this store's keyspace and schema into AdjacencyListQueryImpl; query and
     * fetchThroughCache cast to that type.
     */
    @Override
    public AdjacencyListQuery buildQuery(final AdjacencyListIndex adjListIndex,
                                         final Direction dir,
                                         final Map<PropertyKeyInternal, Interval> conditions,
                                         OrderList orders,
                                         final int limit) {

        return new AdjacencyListQueryImpl(adjListIndex, dir, conditions, orders, limit, keyspace, schema);
    }


    /**
     * Truncates the property and edge table of every vertex label concurrently and waits for all
     * of them. If any truncate fails, the exception is rethrown before cache.clear, so the cache
     * is cleared only after every truncate succeeds.
     */
    @Override
    public void truncate(final Context queryContext) throws DataStoreException {
        CqlStatement.Options<Iterable<Row>> options = getConsistencyOptions(CqlStatement.Options.rows(),
                                                                            queryContext,
                                                                            TX_WRITE_CONSISTENCY);

        logger.debug("Query Options for truncate: {}", options);

        try {
            List<CompletableFuture<Iterable<Row>>> futures = new ArrayList<>();
            for (VertexLabelInternal vl : schema.vertexLabels()) {
                futures.add(truncate(options, vl, Category.PropertyKey));
                futures.add(truncate(options, vl, Category.EdgeLabel));
            }
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).get();
        } catch (InterruptedException e) {
            Throwables.propagate(e);
        } catch (ExecutionException e) {
            Throwables.propagate(e.getCause());
        }

        cache.clear();
    }

    /**
     * Issues an asynchronous TRUNCATE with no parameters on the executor.
     */
    private CompletableFuture<Iterable<Row>> truncate(CqlStatement.Options<Iterable<Row>> options,
                                                      VertexLabelInternal vl,
                                                      Category category) {
        return dataStore.execute(options.async(executor), generateStatement(CrudQueryBuilder.truncate(), vl, category, Collections.emptyList()));
    }

    /**
     * Number of mutations included in every batch.
     */
    private int chunkingSize = 1000;

    /**
     * Read only on the unlogged path of persist. It must be positive, because Iterables.partition
     * rejects a size of zero or less with IllegalArgumentException.
     */
    public void setChunkingSize(int chunkingSize) {
        this.chunkingSize = chunkingSize;
    }
}
