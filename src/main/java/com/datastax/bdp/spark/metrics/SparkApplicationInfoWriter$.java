package com.datastax.bdp.spark.metrics;

import com.datastax.bdp.cassandra.metrics.PerformanceObjectsPlugin;
import org.apache.cassandra.cql3.QueryProcessor;
import org.apache.cassandra.db.ConsistencyLevel;

/**
 * Writes the Spark applications' information to the performance objects' keyspace; shaped as the
 * singleton of a Scala object (MODULE$), as its callers reach it.
 */
public final class SparkApplicationInfoWriter$ {
    public static final SparkApplicationInfoWriter$ MODULE$ = new SparkApplicationInfoWriter$();
    public static final String TABLE = "spark_apps_snapshot";

    private SparkApplicationInfoWriter$() {
    }

    public void createTable() {
        QueryProcessor.process("CREATE TABLE IF NOT EXISTS " + PerformanceObjectsPlugin.KEYSPACE + "." + TABLE
                + " (application_id text PRIMARY KEY, name text, last_updated timestamp, info text)", ConsistencyLevel.ONE);
    }
}
