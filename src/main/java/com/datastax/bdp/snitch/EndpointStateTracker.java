package com.datastax.bdp.snitch;

import com.datastax.bdp.gms.DseState;

import java.net.InetAddress;
import java.util.Map;
import java.util.TreeMap;

import org.apache.cassandra.config.DatabaseDescriptor;
import org.apache.cassandra.gms.EndpointState;
import org.apache.cassandra.gms.Gossiper;

/**
 * What gossip tells of the nodes of the cluster: their data centers and their DseState.
 */
public class EndpointStateTracker {
    public static final EndpointStateTracker instance = new EndpointStateTracker();

    /**
     * The number of known nodes of each data center, this node included.
     */
    public Map<String, Long> getAllKnownDatacenters() {
        Map<String, Long> datacenters = new TreeMap<>();
        for (Map.Entry<InetAddress, EndpointState> endpoint : Gossiper.instance.getEndpointStates())
            datacenters.merge(DatabaseDescriptor.getEndpointSnitch().getDatacenter(endpoint.getKey()), 1L, Long::sum);
        return datacenters;
    }

    public Map<String, DseState.CoreIndexingStatus> getCoreIndexingStatus(InetAddress endpoint) {
        return DseState.getCoreIndexingStatus(Gossiper.instance.getEndpointStateForEndpoint(endpoint));
    }

    public boolean getIsGraphServer(InetAddress endpoint) {
        return DseState.isGraphServer(Gossiper.instance.getEndpointStateForEndpoint(endpoint));
    }
}
