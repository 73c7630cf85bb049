package com.datastax.bdp.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.cassandra.config.Schema;
import org.apache.cassandra.cql3.QueryProcessor;
import org.apache.cassandra.db.ConsistencyLevel;
import org.apache.cassandra.locator.TokenMetadata;
import org.apache.cassandra.service.StorageProxy;
import org.apache.cassandra.service.StorageService;
import org.apache.cassandra.utils.FBUtilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Schema chores on the database of this node.
 */
public final class SchemaTool {
    private static final Logger logger = LoggerFactory.getLogger(SchemaTool.class);
    private static final long RING_WAIT_MILLIS = TimeUnit.SECONDS.toMillis(30);

    private SchemaTool() {
    }

    /**
     * Runs the CREATE TABLE statement unless the table is there already.
     */
    public static void maybeCreateTable(String keyspace, String table, String cql) {
        if (Schema.instance.getCFMetaData(keyspace, table) == null) {
            logger.info("Creating table {}.{}", keyspace, table);
            QueryProcessor.process(cql, ConsistencyLevel.ONE);
        }
    }

    /**
     * Waits, up to 30 seconds, until no node is joining, leaving or moving and this node has no
     * pending ranges of the keyspace.
     */
    public static void waitForRingToStabilize(String keyspace) {
        long deadline = System.currentTimeMillis() + RING_WAIT_MILLIS;
        TokenMetadata tokens = StorageService.instance.getTokenMetadata();
        while (!(tokens.getBootstrapTokens().isEmpty() && tokens.getLeavingEndpoints().isEmpty() && tokens.getMovingEndpoints().isEmpty()
                 && tokens.getPendingRanges(keyspace, FBUtilities.getBroadcastAddress()).isEmpty())) {
            if (System.currentTimeMillis() > deadline) {
                logger.warn("The ring did not settle for keyspace {} in {} ms", keyspace, RING_WAIT_MILLIS);
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * @param versions nodes by schema version, as StorageProxy.describeSchemaVersions gives them
     * @return whether the reachable nodes have one schema version
     */
    public static boolean isSchemaAgreement(Map<String, List<String>> versions) {
        return versions.keySet().stream().filter(version -> !StorageProxy.UNREACHABLE.equals(version)).count() == 1;
    }
}
