/*
 * Wraps another DataStore and adds one behaviour: before a statement runs, options that are CQL
 * options receive the user and query state given at construction. Every other method calls the
 * wrapped store with the same arguments and returns its result unchanged. No state changes after
 * construction, so the same user and query state go with every CQL statement sent through one
 * instance.
 */
package com.datastax.bdp.graph.impl.data;

import com.datastax.bdp.gcore.datastore.CqlStatement;
import com.datastax.bdp.gcore.datastore.DataStore;
import com.datastax.bdp.gcore.datastore.DataStoreException;
import com.datastax.bdp.gcore.datastore.Statement;
import com.datastax.bdp.gms.DseState;
import com.datastax.bdp.snitch.Workload;

import java.net.InetAddress;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.cassandra.auth.AuthenticatedUser;
import org.apache.cassandra.service.QueryState;

/**
 * The data store as one transaction sees it: CQL statements run as the transaction's user, with
 * its query state. Everything else goes to the store unchanged.
 */
public class AuthenticatingDataStore implements DataStore {

    /**
     * The store every method ends in; this class keeps no data of its own beyond the two values
     * below.
     */
    private final DataStore dataStore;
    /**
     * May be empty; it is set on each CQL statement's options without being checked.
     */
    private final Optional<AuthenticatedUser> user;
    /**
     * May be empty, like the user, and is passed along in the same way.
     */
    private final Optional<QueryState> queryState;

    public AuthenticatingDataStore(DataStore dataStore, Optional<AuthenticatedUser> user, Optional<QueryState> queryState) {
        this.dataStore = dataStore;
        this.user = user;
        this.queryState = queryState;
    }

    /**
     * Reports whatever the wrapped store reports, so adding this wrapper does not change whether
     * authentication is required.
     */
    @Override
    public boolean requiresAuthentication() {
        return dataStore.requiresAuthentication();
    }

    @Override
    public <R, S extends Statement> R execute(Statement.Options<R, S> options, S stmt) throws DataStoreException {
        // Only CQL options take a user and query state, so options of any other statement kind
        // reach the wrapped store untouched. Both setters are called on the same options object
        // that is then handed to the wrapped store, and empty Optionals are passed through as they
        // are.
        if (options instanceof CqlStatement.Options) {
            ((CqlStatement.Options<R>) options).user(user).queryState(queryState);
        }
        // The statement itself is never altered; only its options can differ from what the caller
        // built.
        return dataStore.execute(options, stmt);
    }

    /**
     * From here on, schema, listener and cluster calls go straight to the wrapped store, without
     * the user or query state.
     */
    @Override
    public void createLocalKeyspace(String keyspace) {
        dataStore.createLocalKeyspace(keyspace);
    }

    @Override
    public void refreshPVTIndexes(String schema, String table) {
        dataStore.refreshPVTIndexes(schema, table);
    }

    @Override
    public UUID getTableId(String keyspace, String table) {
        return dataStore.getTableId(keyspace, table);
    }

    /**
     * Listeners are registered on the wrapped store itself; this wrapper keeps no list of them.
     */
    @Override
    public void registerListener(StateChangeListener listener) {
        dataStore.registerListener(listener);
    }

    @Override
    public void unregisterListener(StateChangeListener listener) {
        dataStore.unregisterListener(listener);
    }

    @Override
    public State getState() {
        return dataStore.getState();
    }

    @Override
    public InetAddress getIpAddress() {
        return dataStore.getIpAddress();
    }

    @Override
    public void waitForState(State state) throws InterruptedException {
        dataStore.waitForState(state);
    }

    @Override
    public boolean keyspaceExists(String keyspace) {
        return dataStore.keyspaceExists(keyspace);
    }

    @Override
    public void maybeCreateTable(String keyspace, String table, String statement) {
        dataStore.maybeCreateTable(keyspace, table, statement);
    }

    @Override
    public boolean columnExists(String keyspace, String table, String column) {
        return dataStore.columnExists(keyspace, table, column);
    }

    @Override
    public boolean tableExists(String keyspace, String table) {
        return dataStore.tableExists(keyspace, table);
    }

    @Override
    public void waitForRingToStabilize(String keyspace) {
        dataStore.waitForRingToStabilize(keyspace);
    }

    @Override
    public boolean isAlive(InetAddress endpoint) {
        return dataStore.isAlive(endpoint);
    }

    @Override
    public Map<String, Long> getDatacenters() {
        return dataStore.getDatacenters();
    }

    @Override
    public DseState.CoreIndexingStatus getIndexingStatus(String keyspace) {
        return dataStore.getIndexingStatus(keyspace);
    }

    @Override
    public boolean isWorkloadCompatibleWith(Workload other) {
        return dataStore.isWorkloadCompatibleWith(other);
    }

    @Override
    public boolean waitForSchemaAgreement() {
        return dataStore.waitForSchemaAgreement();
    }

    @Override
    public Set<InetAddress> getGraphLiveNodes() {
        return dataStore.getGraphLiveNodes();
    }
}
