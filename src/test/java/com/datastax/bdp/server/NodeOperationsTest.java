/*
 * Calls the node's operations through a JMX proxy of its MXBean, the way a remote client would,
 * and checks their results and error messages. Every test shares one table, ops.t, with 3000 rows
 * and a secondary index on v, which is created once before the tests and flushed to disk. Split
 * estimates, index rebuilds and key-cache reads all work on that flushed data.
 */
package com.datastax.bdp.server;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.List;
import javax.management.JMX;
import javax.management.ObjectName;

import com.datastax.bdp.plugin.perfomance.objects.PerformanceObjectsController;
import com.datastax.bdp.server.system.CacheInfoProvider;
import com.datastax.bdp.spark.reporting.SparkApplicationInfoRollupPlugin;
import org.apache.cassandra.config.Schema;
import org.apache.cassandra.db.ColumnFamilyStore;
import org.apache.cassandra.db.Keyspace;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.apache.cassandra.cql3.QueryProcessor.executeInternal;
import static org.junit.Assert.*;

/**
 * The node's operations, called over JMX as a user would, on a Cassandra-only node with default settings.
 */
public class NodeOperationsTest {
    /**
     * A proxy, so each call goes through the platform MBean server and its type conversions
     * instead of calling the daemon directly.
     */
    private static DseDaemonMXBean node;

    @BeforeClass
    public static void startNode() throws Exception {
        TestNode.start();
        node = JMX.newMXBeanProxy(ManagementFactory.getPlatformMBeanServer(), new ObjectName(DseDaemon.MBEAN_NAME), DseDaemonMXBean.class);
        // IF NOT EXISTS keeps the setup working when the shared node already holds this schema
        // from an earlier run of the setup in the same JVM.
        executeInternal("CREATE KEYSPACE IF NOT EXISTS ops WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}");
        executeInternal("CREATE TABLE IF NOT EXISTS ops.t (k int PRIMARY KEY, v int)");
        executeInternal("CREATE INDEX IF NOT EXISTS t_v ON ops.t (v)");
        for (int k = 0; k < 3000; k++)
            executeInternal("INSERT INTO ops.t (k, v) VALUES (?, ?)", k, k % 10);
        // Blocks until the rows are in an on-disk table, which the split estimates and the
        // key-cache test need.
        Keyspace.open("ops").getColumnFamilyStore("t").forceBlockingFlush();
    }

    @Test
    public void splitsCoverTheRangeContiguously() {
        // The whole Murmur3 token range, Long.MIN_VALUE to Long.MAX_VALUE, passed as strings.
        String min = "-9223372036854775808", max = "9223372036854775807";
        // Each split is a list of start token, end token and estimated row count; a target of 1000
        // rows over 3000 rows must give at least two splits.
        List<List<String>> splits = node.getSplits("ops", "t", 1000, min, max);
        assertTrue(splits.size() >= 2);
        assertEquals(min, splits.get(0).get(0));
        assertEquals(max, splits.get(splits.size() - 1).get(1));
        long rows = 0;
        for (int i = 0; i < splits.size(); i++) {
            if (i > 0)
                assertEquals(splits.get(i - 1).get(1), splits.get(i).get(0));
            rows += Long.parseLong(splits.get(i).get(2));
        }
        // The row counts are estimates, so their sum is only required to fall between 2000 and
        // 4000 instead of equalling 3000.
        assertTrue(rows >= 2000 && rows <= 4000);

        try {
            node.getSplits("ops", "nope", 1000, min, max);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Unknown table ops.nope", e.getMessage());
        }
        try {
            node.getSplits("ops", "t", 0, min, max);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Split size must be positive: 0", e.getMessage());
        }
    }

    @Test
    public void rebuildRestoresTheIndex() throws Exception {
        // The index's backing table is truncated directly, so the base rows stay while index
        // lookups find nothing until the rebuild.
        ColumnFamilyStore index = Keyspace.open("ops").getColumnFamilyStore("t").indexManager.getIndexByName("t_v").getBackingTable().get();
        index.truncateBlocking();
        assertTrue(executeInternal("SELECT k FROM ops.t WHERE v = 1").isEmpty());
        node.rebuildSecondaryIndexes("ops", "t", Collections.singletonList("t_v"));
        // 300 is the number of rows with k % 10 == 1.
        assertEquals(300, executeInternal("SELECT k FROM ops.t WHERE v = 1").size());
        try {
            node.rebuildSecondaryIndexes("ops", "t", Collections.singletonList("nope"));
            fail();
        } catch (IOException e) {
            assertEquals("Unknown index nope on ops.t", e.getMessage());
        }
    }

    @Test
    public void kerberosIsOffByDefault() {
        assertFalse(node.isKerberosEnabled());
        assertNull(node.getKerberosPrincipal());
    }

    @Test
    public void sparkRollupIsSkippedOnCassandraNode() {
        // The dse_perf keyspace exists on this node, but the Spark snapshot table is not created
        // there.
        assertNotNull(Schema.instance.getKSMetaData("dse_perf"));
        assertNull(Schema.instance.getCFMetaData("dse_perf", "spark_apps_snapshot"));
        try {
            // Calling setupSchema directly on a non-Spark node must throw instead of creating the
            // table.
            new SparkApplicationInfoRollupPlugin(new PerformanceObjectsController.SparkApplicationInfoBean()).setupSchema();
            fail();
        } catch (RuntimeException e) {
            assertEquals("SparkApplicationInfoRollupPlugin cannot be used in non-Spark node.", e.getMessage());
        }
    }

    @Test
    public void keyCacheCountsReadsOfFlushedRows() {
        CacheInfoProvider keyCache = new CacheInfoProvider.KeyCacheInfoProvider();
        // With default settings the key cache has a positive capacity.
        assertTrue(keyCache.getCapacity() > 0);
        long requests = keyCache.getRequests();
        // Row k = 7 lives in the flushed on-disk table, so reading it goes through the key cache
        // and raises the request counter.
        assertEquals(1, executeInternal("SELECT v FROM ops.t WHERE k = 7").size());
        assertTrue(keyCache.getRequests() > requests);
    }
}
