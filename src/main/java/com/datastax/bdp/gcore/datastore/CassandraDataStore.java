/*
 * Implements the `DataStore` operations against the Cassandra node running in this process.
 * Statements execute themselves when handed this store, while schema questions are answered from
 * the in-memory `Schema` and `Keyspace` singletons. Node and cluster state come from `Gossiper`,
 * `FailureDetector`, `EndpointStateTracker` and `StorageService`. State listeners are wrapped in a
 * `CassandraStateChangeWrapper` registered with `Gossiper`; the listener-to-wrapper map lets
 * unregistration hand back the exact wrapper that was registered. `waitForState` and
 * `waitForSchemaAgreement` block the caller, the first until a listener notification arrives, the
 * second by polling until a configured deadline.
 */
package com.datastax.bdp.gcore.datastore;

import com.datastax.bdp.gcore.context.ClassContext;
import com.datastax.bdp.gcore.context.Context;
import com.datastax.bdp.gcore.metrics.GraphMetrics;
import com.datastax.bdp.gms.DseState;
import com.datastax.bdp.graph.config.ConfigurationDefinitions;
import com.datastax.bdp.graph.index.PartitionedVertexTable;
import com.datastax.bdp.server.DseDaemon;
import com.datastax.bdp.server.SystemInfo;
import com.datastax.bdp.snitch.EndpointStateTracker;
import com.datastax.bdp.snitch.Workload;
import com.datastax.bdp.util.Addresses;
import com.datastax.bdp.util.SchemaTool;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;
import com.datastax.dse.byos.shade.com.google.inject.Inject;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.apache.cassandra.config.CFMetaData;
import org.apache.cassandra.config.ColumnDefinition;
import org.apache.cassandra.config.DatabaseDescriptor;
import org.apache.cassandra.cql3.statements.CreateKeyspaceStatement;
import org.apache.cassandra.cql3.statements.KeyspaceAttributes;
import org.apache.cassandra.db.ColumnFamilyStore;
import org.apache.cassandra.db.Keyspace;
import org.apache.cassandra.gms.ApplicationState;
import org.apache.cassandra.gms.EndpointState;
import org.apache.cassandra.gms.FailureDetector;
import org.apache.cassandra.gms.Gossiper;
import org.apache.cassandra.gms.IEndpointStateChangeSubscriber;
import org.apache.cassandra.gms.VersionedValue;
import org.apache.cassandra.index.Index;
import org.apache.cassandra.schema.KeyspaceParams;
import org.apache.cassandra.service.QueryState;
import org.apache.cassandra.service.StorageProxy;
import org.apache.cassandra.service.StorageService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface to the Cassandra database in the same process.
 */
public class CassandraDataStore implements DataStore {
    private static final Logger logger = LoggerFactory.getLogger(CassandraDataStore.class);

    /**
     * Bound to this class, and the source of the time provider and the schema agreement timeout
     * used by `waitForSchemaAgreement`.
     */
    private ClassContext context;
    /**
     * Holds one wrapper per registered listener, keyed by the caller's listener, so that
     * `unregisterListener` can find what `Gossiper` actually holds.
     */
    private Map<StateChangeListener, CassandraStateChangeWrapper> listeners  =
        new ConcurrentHashMap<>();

    public static final GraphMetrics METRICS_HOLDER = new GraphMetrics();

    /**
     * Injection hook.
     *
     * @param context Graph context
     */
    @Inject
    public CassandraDataStore(Context context) {
        this.context = context.bind(CassandraDataStore.class);
    }

    @Override
    public boolean requiresAuthentication() {
        return DatabaseDescriptor.getAuthenticator().requireAuthentication();
    }

    @Override
    public <R, S extends Statement> R execute(Statement.Options<R, S> options, S statement) throws DataStoreException {
        // Double dispatch: the statement runs itself against this store. Any `Statement` that is
        // not an `AbstractStatement` fails the cast.
        return ((AbstractStatement<?>) statement).execute(this, options);
    }


    @Override
    public void createLocalKeyspace(String name) {
        KeyspaceAttributes keyspaceAttributes = new KeyspaceAttributes();
        Map<String, String> replicationOptions = new HashMap<>();
        // LocalStrategy replication keeps the keyspace's data on this node only, with no copies on
        // other replicas.
        replicationOptions.put("class", "LocalStrategy");
        keyspaceAttributes.addProperty(KeyspaceParams.Option.REPLICATION.toString(), replicationOptions);
        CreateKeyspaceStatement statement = new CreateKeyspaceStatement(name, keyspaceAttributes, true);
        statement.announceMigration(QueryState.forInternalCalls(), false);
    }

    @Override
    public void refreshPVTIndexes(String keyspace, String table) {
        ColumnFamilyStore cfs = Keyspace.open(keyspace).getColumnFamilyStore(table);
        // Only `PartitionedVertexTable` indexes are reloaded. Each reload task runs synchronously
        // on the calling thread, and a failure is logged without stopping the loop over the
        // remaining indexes.
        for(Index index: cfs.indexManager.listIndexes()) {
            if (index instanceof PartitionedVertexTable) {
                logger.debug("Forcing reload of PVT index on {}.{}", keyspace, table);
                try {
                    index.getMetadataReloadTask(index.getIndexMetadata()).call();
                } catch (Exception exc) {
                    logger.error("Failed to force reload of PVT index on {}.{}: ", keyspace, table, exc);
                }
            }
        }
    }

    @Override
    public UUID getTableId(String keyspace, String table) {
        // Reads the id from the in-memory metadata of the opened table.
        return Keyspace.open(keyspace).getColumnFamilyStore(table).metadata.cfId;
    }

    @Override
    public void registerListener(StateChangeListener listener) {
        // Registering the same listener twice is rejected with an `IllegalArgumentException`;
        // unregistering an unknown one is rejected the same way.
        Preconditions.checkArgument(!listeners.containsKey(listener), "Listener already registered");
        CassandraStateChangeWrapper wrapper = new CassandraStateChangeWrapper(listener);
        listeners.put(listener, wrapper);
        Gossiper.instance.register(wrapper);
    }

    @Override
    public void unregisterListener(StateChangeListener listener) {
        Preconditions.checkArgument(listeners.containsKey(listener), "Listener not registered");
        // The stored wrapper, not the listener, is removed from `Gossiper`, because the wrapper is
        // the object `Gossiper` holds.
        Gossiper.instance.unregister(listeners.get(listener));
        listeners.remove(listener);
    }

    public InetAddress getIpAddress() {
        return Addresses.Internode.getBroadcastAddress();
    }

    /**
     * Looks up this node's own gossip entry. A node not yet present in gossip yields `Unknown`.
     */
    public State getState() {
        EndpointState
           state = Gossiper.instance.getEndpointStateForEndpoint(Addresses.Internode.getBroadcastAddress());
        if (state == null) {
           return State.Unknown;
        }

        return getState(state.getStatus());
    }

    @Override
    public void waitForState(State desiredState) throws InterruptedException {
        // The listener is registered before the current state is checked, so a change that lands
        // between the check and `await` still releases the latch. The wait has no timeout, and the
        // `finally` block unregisters the listener even when interrupted.
        CountDownLatch latch = new CountDownLatch(1);

        StateChangeListener listener = (State state) -> {
            if (state == desiredState) {
                latch.countDown();
            }
        };

        registerListener(listener);
        try {
            if (getState() != desiredState) {
                latch.await();
            }
        } finally {
            unregisterListener(listener);
        }
    }

    @Override
    public boolean keyspaceExists(String name) {
        // A linear, case-sensitive scan over every keyspace currently loaded.
        for (Keyspace keyspace : Keyspace.all())
            if (keyspace.getName().equals(name))
                return true;
        return false;
    }

    @Override
    public void maybeCreateTable(String keyspace, String table, String cql) {
        SchemaTool.maybeCreateTable(keyspace, table, cql);
    }

    @Override
    public boolean columnExists(String keyspace, String table, String column) {
        // The table must exist, because its metadata is used without a null check, unlike in
        // `tableExists`.
        CFMetaData tableMetaData = org.apache.cassandra.config.Schema.instance.getCFMetaData(keyspace, table);
        ColumnDefinition columnDefinition = tableMetaData.getColumnDefinition(ByteBuffer.wrap(column.getBytes()));
        return columnDefinition != null;
    }

    @Override
    public boolean tableExists(String keyspace, String table) {
        // Missing metadata means the table is absent.
        return org.apache.cassandra.config.Schema.instance.getCFMetaData(keyspace, table) != null;
    }

    @Override
    public void waitForRingToStabilize(String keyspace) {
        SchemaTool.waitForRingToStabilize(keyspace);
    }

    @Override
    public Map<String, Long> getDatacenters() {
        return EndpointStateTracker.instance.getAllKnownDatacenters();
    }

    @Override
    public DseState.CoreIndexingStatus getIndexingStatus(String coreName) {
        // Reports this node's status only. A core name absent from the map yields null.
        Map<String, DseState.CoreIndexingStatus> coreIndexingStatus =
            EndpointStateTracker.instance.getCoreIndexingStatus(Addresses.Internode.getBroadcastAddress());
        return coreIndexingStatus.get(coreName);
    }

    @Override
    public boolean isWorkloadCompatibleWith(Workload workload) {
        // Compatibility is judged against the workloads of this node.
        return workload.isCompatibleWith(SystemInfo.getWorkloads());
    }

    @Override
    public boolean isAlive(InetAddress address) {
        return FailureDetector.instance.isAlive(address);
    }

    @Override
    public boolean waitForSchemaAgreement()
    {
        // Deadline = now + the configured timeout, both taken from the context's time provider.
        Instant endTime = context.getTimeProvider()
            .now()
            .plus(context.get(ConfigurationDefinitions.SCHEMA_AGREEMENT_TIMEOUT));
        Map<String, List<String>> schemata = null;
        // Polls about once per second and returns true on the first agreeing snapshot. With a
        // 10-second timeout that is at most about ten checks before giving up.
        while (context.getTimeProvider().now().isBefore(endTime)) {
            schemata = StorageProxy.describeSchemaVersions();
            if (SchemaTool.isSchemaAgreement(schemata)) {
                logger.info("Schema converged to {}", schemata);
                return true;
            } else {
                logger.debug("Schema failed agreement check: {}", schemata);
            }
            try {
                // An interrupt restores the thread's flag and is rethrown as an `AssertionError`,
                // so callers see an Error rather than an `InterruptedException`.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError("Interrupted", e);
            }
        }
        // `schemata` is still null here only when the deadline was not after the start time, so
        // the loop never ran.
        logger.warn("Could not reach schema agreement {}", schemata);
        return false;
    }

    @Override
    public Set<InetAddress> getGraphLiveNodes() {
        // Live ring members are filtered down to those the tracker reports as graph servers.
        return StorageService.instance
            .getLiveRingMembers(true)
            .stream()
            .filter(EndpointStateTracker.instance::getIsGraphServer)
            .collect(Collectors.toSet());
    }

    /**
     * Maps a gossip STATUS value by prefix. For example, "NORMAL,123" gives `Normal`, and any
     * value starting with "BOOT" gives `Bootstrapping`. The shutdown prefix is matched in lower
     * case, and anything unmatched gives `Unknown`.
     */
    private State getState(String value)
    {
        State state;
        if (value.startsWith("BOOT")) {
            state = State.Bootstrapping;
        } else if (value.startsWith("NORMAL")) {
            state = State.Normal;
        } else if (value.startsWith("LEAVING")) {
            state = State.Leaving;
        } else if (value.startsWith("LEFT")) {
            state = State.Left;
        } else if (value.startsWith("MOVING")) {
            state = State.Moving;
        } else if (value.startsWith("shutdown")) {
            state = State.Shutdown;
        } else {
            state = State.Unknown;
        }

        return state;
    }

    /**
     * Adapts Gossiper callbacks to a StateChangeListener. Only SCHEMA changes, of any endpoint, and
     * STATUS changes of this node are forwarded; all other callbacks do nothing.
     */
    class CassandraStateChangeWrapper implements IEndpointStateChangeSubscriber {
        private StateChangeListener delegate;

        public CassandraStateChangeWrapper(StateChangeListener delegate) {
            this.delegate = delegate;
        }

        public void onJoin(InetAddress inetAddress, EndpointState endpointState) {
        }

        public void beforeChange(InetAddress inetAddress,
                                 EndpointState endpointState,
                                 ApplicationState applicationState,
                                 VersionedValue versionedValue) {
            // Schema notifications are forwarded only once the system schema is set up. They
            // arrive before the change is applied, and for any endpoint.
            if (applicationState == ApplicationState.SCHEMA && DseDaemon.isSystemSchemaSetup()) {
                delegate.schemaUpdated();
            }
        }

        public void onChange(InetAddress inetAddress,
                             ApplicationState applicationState,
                             VersionedValue versionedValue) {
            // Only this node's own STATUS changes are forwarded, translated to a `State` by the
            // same prefix rules as `getState`.
            if (applicationState == ApplicationState.STATUS && inetAddress.equals(getIpAddress())) {
                delegate.changed(getState(versionedValue.value));
            }
        }

        public void onAlive(InetAddress inetAddress, EndpointState endpointState) {
        }

        public void onDead(InetAddress inetAddress, EndpointState endpointState) {

        }

        public void onRemove(InetAddress inetAddress) {

        }

        public void onRestart(InetAddress inetAddress, EndpointState endpointState) {
        }
    }
}
