package com.datastax.bdp.plugin;

import com.datastax.bdp.server.SystemInfo;

/**
 * Spark on this node: enabled where the node's workloads include Spark.
 */
public class SparkPlugin extends AbstractPlugin {
    @Override
    public boolean isEnabled() {
        return SystemInfo.isSparkNode();
    }
}
