package com.datastax.bdp.snitch;

import java.util.Set;

/**
 * The kinds of work a node runs; the node's settings name its own (see SystemInfo).
 */
public enum Workload {
    Cassandra, Search, Spark;

    public boolean isCompatibleWith(Set<Workload> workloads) {
        return workloads.contains(this);
    }
}
