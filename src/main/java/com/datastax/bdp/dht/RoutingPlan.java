package com.datastax.bdp.dht;

import com.datastax.bdp.dht.endpoint.Endpoint;

import java.util.Collections;
import java.util.Set;

/** The endpoints that together serve the routed ranges, each range by exactly one of them. */
public class RoutingPlan {
    private final Set<Endpoint> endpoints;

    public RoutingPlan(Set<Endpoint> endpoints) {
        this.endpoints = Collections.unmodifiableSet(endpoints);
    }

    public Set<Endpoint> getEndpoints() {
        return endpoints;
    }
}
