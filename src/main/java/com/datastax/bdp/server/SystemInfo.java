package com.datastax.bdp.server;

import java.util.EnumSet;
import java.util.Set;

import com.datastax.bdp.config.DseConfig;
import com.datastax.bdp.snitch.Workload;

/**
 * What this node is: its workloads, from the node's settings (workloads in dse.yaml).
 */
public final class SystemInfo {
    private SystemInfo() {
    }

    public static Set<Workload> getWorkloads() {
        Set<Workload> workloads = EnumSet.noneOf(Workload.class);
        for (String name : DseConfig.getWorkloads())
            workloads.add(Workload.valueOf(name));
        return workloads;
    }

    public static boolean isSparkNode() {
        return getWorkloads().contains(Workload.Spark);
    }
}
