package com.datastax.bdp.cassandra.metrics;

import com.datastax.bdp.plugin.AbstractPlugin;
import org.apache.cassandra.cql3.QueryProcessor;
import org.apache.cassandra.db.ConsistencyLevel;

/**
 * The performance objects: their keyspace, which the plugins that keep statistics write to.
 */
public class PerformanceObjectsPlugin extends AbstractPlugin {
    public static final String KEYSPACE = "dse_perf";

    @Override
    public void setupSchema() {
        QueryProcessor.process("CREATE KEYSPACE IF NOT EXISTS " + KEYSPACE
                + " WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}", ConsistencyLevel.ONE);
    }
}
