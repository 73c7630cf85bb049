package com.datastax.bdp.gcore.netmsg;

import com.datastax.bdp.dht.endpoint.Endpoint;

import java.util.Comparator;

/** Finds all endpoints equal: the order used before any response time is known. */
public class TiedEndpointComparator implements Comparator<Endpoint> {

    @Override
    public int compare(Endpoint a, Endpoint b) {
        return 0;
    }
}
