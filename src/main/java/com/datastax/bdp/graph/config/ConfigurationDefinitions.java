/*
 * Declares the typed graph settings, each a key name, a value class and, for all but two, a
 * default. They fall into two groups: node-wide caches, query queue, threads and timeouts, then
 * per-transaction flags, sizes, timestamp and consistency levels. The class only holds these
 * constants.
 */
package com.datastax.bdp.graph.config;

import com.datastax.bdp.gcore.config.definition.ConfigOption;

import java.time.Duration;
import java.time.Instant;

import org.apache.cassandra.db.ConsistencyLevel;

/**
 * The graph options that code reads through a context. Each name is its key in the graph section of
 * the node's settings file (conf/dse.yaml).
 */
public final class ConfigurationDefinitions {

    // the node's caches and query threads
    public static final ConfigOption<Integer> ADJACENCY_CACHE_SIZE =
            new ConfigOption<>("adjacency_cache_size_in_mb", Integer.class, 128);
    /**
     * With the defaults, the largest entry size is one 128th of the cache size, both in the unit
     * their names give.
     */
    public static final ConfigOption<Integer> ADJACENCY_CACHE_MAX_ENTRY_SIZE =
            new ConfigOption<>("adjacency_cache_max_entry_size_in_mb", Integer.class, 1);
    public static final ConfigOption<Integer> ADJACENCY_CACHE_CLEAN_RATE =
            new ConfigOption<>("adjacency_cache_clean_rate", Integer.class, 1024);
    /**
     * Plain Integer counts; the clean rate above defaults to 1024 and the queue to 10000, and
     * neither name carries a unit.
     */
    public static final ConfigOption<Integer> MAX_QUERY_QUEUE =
            new ConfigOption<>("max_query_queue", Integer.class, 10000);
    /**
     * No default: the pool then allows ten times its core threads.
     */
    public static final ConfigOption<Integer> MAX_QUERY_THREADS =
            new ConfigOption<>("max_query_threads", Integer.class);
    /**
     * Typed as Duration, so readers get the unit with the value; this and the schema agreement
     * timeout both default to 30 seconds.
     */
    public static final ConfigOption<Duration> GRAPH_MSG_TIMEOUT =
            new ConfigOption<>("graph_msg_timeout", Duration.class, Duration.ofSeconds(30));
    public static final ConfigOption<Duration> SCHEMA_AGREEMENT_TIMEOUT =
            new ConfigOption<>("schema_agreement_timeout", Duration.class, Duration.ofSeconds(30));

    // transactions
    public static final ConfigOption<Boolean> TX_READ_ONLY =
            new ConfigOption<>("tx_read_only", Boolean.class, false);
    /**
     * Both threading flags default to false, like tx_read_only, while the two cache flags below
     * default to true.
     */
    public static final ConfigOption<Boolean> TX_SINGLE_THREAD =
            new ConfigOption<>("tx_single_thread", Boolean.class, false);
    public static final ConfigOption<Boolean> TX_THREAD_BOUND =
            new ConfigOption<>("tx_thread_bound", Boolean.class, false);
    public static final ConfigOption<Boolean> TX_USE_CACHES =
            new ConfigOption<>("tx_use_caches", Boolean.class, true);
    public static final ConfigOption<Boolean> TX_USE_STORE_CACHES =
            new ConfigOption<>("tx_use_store_caches", Boolean.class, true);
    /**
     * The default is written 20000L because the Class<Long> argument fixes the type parameter to
     * Long, and an int literal does not box to Long.
     */
    public static final ConfigOption<Long> TX_VERTEX_CACHE_SIZE =
            new ConfigOption<>("tx_vertex_cache_size", Long.class, 20000L);
    public static final ConfigOption<Integer> TX_VERTEX_DIRTY_SIZE =
            new ConfigOption<>("tx_vertex_dirty_size", Integer.class, 1000);
    public static final ConfigOption<Integer> MAX_TX_RELATION_MUTATIONS =
            new ConfigOption<>("max_tx_relation_mutations", Integer.class, 100000);
    /**
     * No default: writes then take unique timestamps from the clock.
     */
    public static final ConfigOption<Instant> TX_TIMESTAMP =
            new ConfigOption<>("tx_timestamp", Instant.class);
    /**
     * Reads default to ONE and writes to QUORUM, both Cassandra ConsistencyLevel values.
     */
    public static final ConfigOption<ConsistencyLevel> TX_READ_CONSISTENCY =
            new ConfigOption<>("tx_read_consistency", ConsistencyLevel.class, ConsistencyLevel.ONE);
    public static final ConfigOption<ConsistencyLevel> TX_WRITE_CONSISTENCY =
            new ConfigOption<>("tx_write_consistency", ConsistencyLevel.class, ConsistencyLevel.QUORUM);
    public static final ConfigOption<Boolean> USE_LOGGED_BATCH =
            new ConfigOption<>("use_logged_batch", Boolean.class, false);

    /**
     * Private and empty, so the constants holder is never instantiated.
     */
    private ConfigurationDefinitions() {
    }
}
