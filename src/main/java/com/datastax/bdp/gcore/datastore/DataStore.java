package com.datastax.bdp.gcore.datastore;

import com.datastax.bdp.gms.DseState;
import com.datastax.bdp.snitch.Workload;

import java.net.InetAddress;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public interface DataStore
{
    enum State
    {
        Unknown,
        Bootstrapping,
        Normal,
        Leaving,
        Left,
        Moving,
        Shutdown
    }

    interface StateChangeListener
    {
        /**
         * Notify the listener that the overall state of the underlying datastore has changed
         * e.g. it has finished bootstrapping, has begun joining the ring etc
         * @param state new state
         */
        void changed(State state);

        /**
         * Notify the listener that some elements of the datastore's schema have been updated
         */
        default void schemaUpdated() {}
    }

    boolean requiresAuthentication();

    /**
     * The result type R is fixed by the options, which are typed to the same statement type S as
     * stmt, so options and statement have to match.
     */
    public <R, S extends Statement> R execute(Statement.Options<R, S> options, S stmt) throws DataStoreException;

    void createLocalKeyspace(String keyspace);

    void refreshPVTIndexes(String keyspace, String table);

    UUID getTableId(String keyspace, String table);

    void registerListener(StateChangeListener listener);

    void unregisterListener(StateChangeListener listener);

    State getState();

    InetAddress getIpAddress();

    /**
     * Blocks the calling thread until the datastore reports the given state.
     */
    void waitForState(State state) throws InterruptedException;

    /**
     * Wraps the name in double quotes, e.g. MyTable becomes "MyTable", so CQL reads it as a quoted
     * identifier and keeps its case.
     */
    static String escapeName(String name)
    {
        return '"' + name + '"';
    }

    boolean keyspaceExists(String keyspace);

    void maybeCreateTable(String keyspace, String table, String statement);

    boolean columnExists(String keyspace, String table, String column);

    boolean tableExists(String keyspace, String table);

    void waitForRingToStabilize(String keyspace);

    boolean isAlive(InetAddress endpoint);

    Map<String, Long> getDatacenters();

    DseState.CoreIndexingStatus getIndexingStatus(String coreName);

    boolean isWorkloadCompatibleWith(Workload other);

    boolean waitForSchemaAgreement();

    Set<InetAddress> getGraphLiveNodes();
}
