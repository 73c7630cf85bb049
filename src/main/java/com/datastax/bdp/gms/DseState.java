package com.datastax.bdp.gms;

import java.util.HashMap;
import java.util.Map;

import org.apache.cassandra.gms.ApplicationState;
import org.apache.cassandra.gms.EndpointState;
import org.apache.cassandra.gms.Gossiper;
import org.apache.cassandra.gms.VersionedValue;
import org.apache.cassandra.service.StorageService;

/**
 * What a node of this program tells the others through gossip, in the application state
 * {@link #STATE}: whether it serves the graph and the indexing status of its search cores, as
 * "graph=true;cores=ks.t:FINISHED,...".
 */
public final class DseState {
    public static final ApplicationState STATE = ApplicationState.X1;

    public enum CoreIndexingStatus {
        INDEXING, FINISHED, FAILED
    }

    private DseState() {
    }

    /**
     * Gossips this node's state: a graph server (this node runs the graph), with no search core indexing.
     */
    public static void publish() {
        Gossiper.instance.addLocalApplicationState(STATE, StorageService.instance.valueFactory.datacenter("graph=true;cores="));
    }

    /**
     * The node's fields as gossiped, empty when it gossips none.
     */
    static Map<String, String> fields(EndpointState state) {
        Map<String, String> fields = new HashMap<>();
        VersionedValue value = state == null ? null : state.getApplicationState(STATE);
        if (value != null) {
            for (String field : value.value.split(";")) {
                int eq = field.indexOf('=');
                fields.put(field.substring(0, eq), field.substring(eq + 1));
            }
        }
        return fields;
    }

    public static boolean isGraphServer(EndpointState state) {
        return Boolean.parseBoolean(fields(state).get("graph"));
    }

    public static Map<String, CoreIndexingStatus> getCoreIndexingStatus(EndpointState state) {
        Map<String, CoreIndexingStatus> cores = new HashMap<>();
        String list = fields(state).get("cores");
        if (list != null && !list.isEmpty()) {
            for (String core : list.split(",")) {
                int colon = core.lastIndexOf(':');
                cores.put(core.substring(0, colon), CoreIndexingStatus.valueOf(core.substring(colon + 1)));
            }
        }
        return cores;
    }
}
