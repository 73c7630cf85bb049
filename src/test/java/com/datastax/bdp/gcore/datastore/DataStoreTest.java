/*
 * Exercises the DataStore of a running test node. It covers schema checks, CQL built with
 * CrudQueryBuilder and CqlStatement, batches, asynchronous and internal execution, the conversion
 * of each basic value type, node state and its listener, and Search cores. startNode fetches the
 * node's DataStore and creates the shared dstest keyspace and kv table. crud truncates kv when it
 * is done, and the keys it uses don't overlap those of rawAndBatchedCql.
 */
package com.datastax.bdp.gcore.datastore;

import com.datastax.bdp.search.solr.core.CassandraCoreContainer;
import com.datastax.bdp.server.TestNode;
import com.datastax.bdp.snitch.Workload;
import com.datastax.dse.byos.shade.com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import com.datastax.driver.dse.geometry.LineString;
import com.datastax.driver.dse.geometry.Point;
import com.datastax.driver.dse.geometry.Polygon;
import org.apache.cassandra.utils.FBUtilities;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class DataStoreTest {
    /**
     * K is the partition key of kv and V its text column; both are used to build queries and to
     * read values out of rows.
     */
    private static final Column<Integer> K = new Column<>("k", BasicValueTypeInternal.Int, Column.Type.PARTITION);
    private static final Column<String> V = new Column<>("v", BasicValueTypeInternal.Text, Column.Type.NONE);
    private static DataStore store;

    @BeforeClass
    public static void startNode() {
        store = TestNode.getInstance(DataStore.class);
        store.createLocalKeyspace("dstest");
        store.maybeCreateTable("dstest", "kv", "CREATE TABLE dstest.kv (k int PRIMARY KEY, v text)");
    }

    /**
     * Runs a statement with the row-returning options and copies the result into a list so single
     * rows can be picked by index.
     */
    private static List<Row> rows(CqlStatement statement) {
        return Lists.newArrayList(store.execute(CqlStatement.Options.rows(), statement));
    }


    @Test
    public void keyspacesAndTables() {
        // TestNode hands out one shared DataStore instance.
        assertSame(store, TestNode.getInstance(DataStore.class));
        assertTrue(store.keyspaceExists("dstest"));
        // Creating the keyspace again is accepted, as is the repeated maybeCreateTable below.
        store.createLocalKeyspace("dstest");
        assertFalse(store.keyspaceExists("nope"));
        store.maybeCreateTable("dstest", "kv", "CREATE TABLE dstest.kv (k int PRIMARY KEY, v text)");
        assertTrue(store.tableExists("dstest", "kv"));
        assertFalse(store.tableExists("dstest", "nope"));
        assertTrue(store.columnExists("dstest", "kv", "v"));
        assertFalse(store.columnExists("dstest", "kv", "w"));
        // a vertex partition registers as a custom index that the database loads by name, with its partition table
        store.maybeCreateTable("dstest", "pv", "CREATE TABLE dstest.pv (k int PRIMARY KEY, v text)");
        // The index options name the partitioned table by its id, so pv's table id has to be read
        // back before the CREATE.
        store.execute(CqlStatement.Options.rows(), CqlStatement.of("CREATE CUSTOM INDEX IF NOT EXISTS pvt ON dstest.pv() "
                + "USING 'com.datastax.bdp.graph.index.PartitionedVertexTable' WITH OPTIONS = {'keyspace': 'dstest', 'partition_table_name': 'pv_pvt', "
                + "'partitioned_table_id': '" + store.getTableId("dstest", "pv") + "', 'edge_label_id': '1', 'label_id': '1', 'adjacent_label_id': '1', 'direction': 'IN'}"));
        // After the refresh the partition table pv_pvt exists and carries pv's v column.
        store.refreshPVTIndexes("dstest", "pv");
        assertTrue(store.columnExists("dstest", "pv_pvt", "v"));
        // getTableId agrees with Cassandra's own schema lookup.
        assertEquals(store.getTableId("dstest", "kv"), org.apache.cassandra.config.Schema.instance.getId("dstest", "kv"));
    }

    @Test
    public void crud() {
        // limit() adds a bound LIMIT marker, so the select takes two bindings: the key, then the
        // row limit.
        CrudQueryBuilder select = CrudQueryBuilder.select().keyspace("dstest").table("kv").allColumns().andEqualCondition(K).limit();
        assertEquals("SELECT * FROM \"dstest\".\"kv\" WHERE \"k\" = ? LIMIT ?;", select.getQuery());
        CrudQueryBuilder update = CrudQueryBuilder.update().keyspace("dstest").table("kv").setColumn(V).andEqualCondition(K);
        // Bindings follow the order of the markers: the SET value first, then the key.
        store.execute(CqlStatement.Options.rows(), update.getStatement("a", 1));
        assertEquals("a", rows(select.getStatement(1, 10)).get(0).get(V));
        store.execute(CqlStatement.Options.rows(), CrudQueryBuilder.delete().keyspace("dstest").table("kv").andEqualCondition(K).getStatement(1));
        assertTrue(rows(select.getStatement(1, 10)).isEmpty());
        // a conditional insert with a TTL applies once
        CrudQueryBuilder insert = CrudQueryBuilder.insert().keyspace("dstest").table("kv").addColumn(K).addColumn(V).ifNotExists(true).ttl();
        // Only the insert that finds no existing row reports applied; the second insert leaves b
        // in place.
        assertTrue(rows(insert.getStatement(2, "b", 100)).get(0).applied());
        assertFalse(rows(insert.getStatement(2, "c", 100)).get(0).applied());
        assertEquals("b", rows(select.getStatement(2, 10)).get(0).get(V));
        store.execute(CqlStatement.Options.rows(), CrudQueryBuilder.truncate().keyspace("dstest").table("kv").getStatement());
        // The truncation is checked with a plain select over all rows.
        assertTrue(rows(CqlStatement.of("SELECT * FROM dstest.kv")).isEmpty());
        // One binding for a select with two markers is refused when the statement is built, before
        // anything runs.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> select.getStatement(1));
        assertTrue(e.getMessage(), e.getMessage().startsWith("Provided bindings [[1]] don't match number of expected bindings [2]"));
        // a shared immutable builder gives each caller a count query of its own
        CrudQueryBuilder shared = CrudQueryBuilder.select().keyspace("dstest").table("kv").andEqualCondition(K).immutable();
        // The first call's result is discarded; had addCount changed the shared builder, the
        // second query would show its effect.
        shared.addCount();
        assertEquals("SELECT count(*) FROM \"dstest\".\"kv\" WHERE \"k\" = ?;", shared.addCount().getQuery());
    }

    @Test
    public void rawAndBatchedCql() throws Exception {
        // The <keyspace> and <table> placeholders are replaced with the quoted names.
        CqlStatement raw = CqlStatement.of("SELECT v FROM <keyspace>.<table> WHERE k = ?").keyspace("dstest").table("kv");
        assertEquals("SELECT v FROM \"dstest\".\"kv\" WHERE k = ?", raw.statement());
        CqlStatement update = CqlStatement.of("UPDATE dstest.kv SET v = ? WHERE k = ?");
        // A batch's bindings are those of its statements, joined in order.
        CqlStatement batch = CqlStatement.loggedBatch(Arrays.asList(update.bind("x", 10), update.bind("y", 11)));
        assertEquals(Arrays.asList("x", 10, "y", 11), batch.bindings());
        store.execute(CqlStatement.Options.rows(), batch);
        assertEquals(Statement.StatementType.LoggedBatch, batch.getType());
        assertEquals("x", rows(raw.bind(10)).get(0).get(V));
        // the raw partitions of a local read: their count, then each partition
        assertEquals(1, store.execute(CqlStatement.Options.unfilteredPartitions(), raw.bind(10)).getInt(0));
        // The partition option is refused for an update statement.
        assertThrows(DataStoreException.class, () -> store.execute(CqlStatement.Options.unfilteredPartitions(), update.bind("x", 10)));
        // asynchronous, through the internal path
        CqlStatement unlogged = CqlStatement.unloggedBatch(Arrays.asList(update.bind("z", 12), update.bind("w", 13)));
        // The async option returns a future, which is waited on for up to 10 seconds before key 13
        // is read.
        store.execute(CqlStatement.Options.rows().executeInternal().async(ForkJoinPool.commonPool()), unlogged).get(10, TimeUnit.SECONDS);
        assertEquals("w", rows(raw.bind(13)).get(0).get(V));

        // a batch that failed to prepare (its second table missing) runs whole once the table is there
        CqlStatement later = CqlStatement.loggedBatch(Arrays.asList(update.bind("p", 14),
                CqlStatement.of("UPDATE dstest.later SET v = ? WHERE k = ?").bind("q", 1)));
        // The first run fails because dstest.later doesn't exist yet.
        assertThrows(DataStoreException.class, () -> store.execute(CqlStatement.Options.rows(), later));
        store.maybeCreateTable("dstest", "later", "CREATE TABLE dstest.later (k int PRIMARY KEY, v text)");
        store.execute(CqlStatement.Options.rows(), later);
        assertEquals("q", rows(CqlStatement.of("SELECT v FROM dstest.later WHERE k = 1")).get(0).get(V));

        // bind checks the argument count against the statement's markers, and the message shows
        // the statement after its placeholders were replaced.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> raw.bind(1, 2));
        assertEquals("Expected 1 arguments but got 2 for: SELECT v FROM \"dstest\".\"kv\" WHERE k = ?", e.getMessage());
        e = assertThrows(IllegalArgumentException.class, () -> CqlStatement.loggedBatch(Arrays.asList(
                update.bind("x", 10), CqlStatement.ofSolr("SELECT * FROM dstest.kv WHERE solr_query = 'v:x'"))));
        assertEquals("Only Cassandra statements may be batched", e.getMessage());
        DataStoreException failed = assertThrows(DataStoreException.class, () -> rows(CqlStatement.of("SELECT * FROM dstest.nope")));
        // The cause of the DataStoreException carries the text of the failed query.
        assertTrue(failed.getCause().getMessage().startsWith("Failed query SELECT * FROM dstest.nope"));
    }

    @Test
    public void valueTypesRoundTripThroughARow() throws Exception {
        // A LinkedHashMap keeps insertion order, so the column list, the markers and the bindings
        // line up by position.
        Map<BasicValueTypeInternal, Object> values = new LinkedHashMap<>();
        values.put(BasicValueTypeInternal.Text, "text");
        values.put(BasicValueTypeInternal.Int, 7);
        values.put(BasicValueTypeInternal.Bigint, 1L << 40);
        values.put(BasicValueTypeInternal.Double, 2.5);
        values.put(BasicValueTypeInternal.Decimal, new BigDecimal("1.25"));
        values.put(BasicValueTypeInternal.Varint, BigInteger.TEN.pow(30));
        values.put(BasicValueTypeInternal.Uuid, UUID.randomUUID());
        values.put(BasicValueTypeInternal.Timestamp, Instant.ofEpochMilli(1234567890123L));
        values.put(BasicValueTypeInternal.Date, LocalDate.of(2020, 2, 29));
        values.put(BasicValueTypeInternal.Time, LocalTime.of(13, 14, 15, 16));
        values.put(BasicValueTypeInternal.Duration, Duration.ofMillis(1500));
        values.put(BasicValueTypeInternal.Boolean, true);
        values.put(BasicValueTypeInternal.Inet, InetAddress.getByName("127.0.0.2"));
        values.put(BasicValueTypeInternal.Point, new Point(1, 2));
        values.put(BasicValueTypeInternal.Linestring, new LineString(new Point(0, 0), new Point(1, 1)));
        values.put(BasicValueTypeInternal.Polygon, new Polygon(new Point(0, 0), new Point(1, 0), new Point(0, 1)));
        StringBuilder columns = new StringBuilder("k int PRIMARY KEY, bl blob");
        for (BasicValueTypeInternal type : values.keySet()) {
            // Each value must come back unchanged through toCassandra and then toJava; the loop
            // also builds a c_ column of the matching CQL type.
            assertEquals(type.name(), values.get(type), type.toJava(type.toCassandra(values.get(type))));
            columns.append(", c_").append(type.name()).append(' ').append(type.getCQLType());
        }
        // CQL stores a date as an unsigned day count with the epoch at 2^31, so the day after the
        // epoch is 2^31 + 1 unsigned, which as a signed int is Integer.MIN_VALUE + 1.
        assertEquals(Integer.MIN_VALUE + 1, (int) BasicValueTypeInternal.Date.toCassandra(LocalDate.of(1970, 1, 2)));
        store.maybeCreateTable("dstest", "types", "CREATE TABLE dstest.types (" + columns + ")");

        StringBuilder insert = new StringBuilder("INSERT INTO dstest.types (k, bl");
        for (BasicValueTypeInternal type : values.keySet())
            insert.append(", c_").append(type.name());
        // nCopies adds one marker per value after the two for k and bl, so the markers match the
        // bindings one to one.
        insert.append(") VALUES (?, ?").append(Collections.nCopies(values.size(), ", ?").stream().reduce("", String::concat)).append(')');
        List<Object> bindings = Lists.newArrayList(1, new byte[] { 1, 2 });
        bindings.addAll(values.values());
        // rows only runs the insert here, and its result is ignored.
        rows(CqlStatement.of(insert.toString()).bind(bindings.toArray()));
        Row row = rows(CqlStatement.of("SELECT * FROM dstest.types WHERE k = 1")).get(0);
        for (BasicValueTypeInternal type : values.keySet())
            assertEquals(type.name(), values.get(type), row.get(new Column<>("c_" + type.name().toLowerCase(), type, Column.Type.NONE)));
        assertArrayEquals(new byte[] { 1, 2 }, row.get(new Column<byte[]>("bl", BasicValueTypeInternal.Blob, Column.Type.NONE)));

        // a java.util.Date is bound as a timestamp; a point is given as well-known text
        rows(CqlStatement.of("INSERT INTO dstest.types (k, c_Timestamp, c_Point) VALUES (2, ?, 'POINT (3 4)')").bind(new Date(5000)));
        row = rows(CqlStatement.of("SELECT * FROM dstest.types WHERE k = 2")).get(0);
        assertEquals(Instant.ofEpochMilli(5000), row.get(new Column<>("c_timestamp", BasicValueTypeInternal.Timestamp, Column.Type.NONE)));
        // The point is compared through its well-known text form.
        assertEquals("POINT (3 4)", row.get(new Column<>("c_point", BasicValueTypeInternal.Point, Column.Type.NONE)).toString());
        assertNull(row.getDuration("c_duration"));

        // A point with a single coordinate and a linestring written to a point column are both
        // refused.
        assertThrows(DataStoreException.class, () -> rows(CqlStatement.of("INSERT INTO dstest.types (k, c_Point) VALUES (3, 'POINT (1)')")));
        assertThrows(DataStoreException.class, () -> rows(CqlStatement.of("INSERT INTO dstest.types (k, c_Point) VALUES (3, 'LINESTRING (1 1, 2 2)')")));
        // getValueTypeFor finds no value type for a plain Object.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> BasicValueTypeInternal.getValueTypeFor(Object.class));
        assertEquals("Unknown value type for: class java.lang.Object", e.getMessage());
    }

    @Test
    public void nodeState() throws Exception {
        // The single-node test cluster is Normal, runs in datacenter1 and counts only itself as a
        // live graph node.
        assertEquals(DataStore.State.Normal, store.getState());
        store.waitForState(DataStore.State.Normal);
        assertTrue(store.waitForSchemaAgreement());
        assertEquals(Collections.singletonMap("datacenter1", 1L), store.getDatacenters());
        assertEquals(Collections.singleton(FBUtilities.getBroadcastAddress()), store.getGraphLiveNodes());
        assertTrue(store.isWorkloadCompatibleWith(Workload.Cassandra));
        assertFalse(store.isWorkloadCompatibleWith(Workload.Search));
        store.waitForRingToStabilize("dstest");

        // The latch lets the test wait for schemaUpdated after the CREATE TABLE below; changed
        // does nothing here.
        CountDownLatch schemaChanged = new CountDownLatch(1);
        DataStore.StateChangeListener listener = new DataStore.StateChangeListener() {
            public void changed(DataStore.State state) {
            }

            public void schemaUpdated() {
                schemaChanged.countDown();
            }
        };
        store.registerListener(listener);
        try {
            // A second registration of the same listener is refused, and the finally unregisters
            // it whatever the outcome.
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> store.registerListener(listener));
            assertEquals("Listener already registered", e.getMessage());
            store.execute(CqlStatement.Options.rows(), CqlStatement.of("CREATE TABLE dstest.listened (k int PRIMARY KEY)"));
            assertTrue(schemaChanged.await(10, TimeUnit.SECONDS));
        } finally {
            store.unregisterListener(listener);
        }
    }

    @Test
    public void searchCores() {
        SolrConfig config = TestNode.getInstance(SolrConfig.class);
        String core = "dstest.kv";
        // The core is named after the table as keyspace.table and gets a generated config and a
        // minimal schema.
        store.execute(SolrStatement.Options.std(), SolrStatement.create(core, config.generateConfig(core), "<schema name=\"one\"/>"));
        assertTrue(CassandraCoreContainer.getInstance().exists(core));
        assertEquals("<schema name=\"one\"/>", config.readSchema(core));
        // A reload replaces the stored schema with the one it is given.
        store.execute(SolrStatement.Options.std(), SolrStatement.reload(core, "<schema name=\"two\"/>", false));
        assertEquals("<schema name=\"two\"/>", config.readSchema(core));
        store.execute(SolrStatement.Options.std(), SolrStatement.unload(core));
        assertFalse(CassandraCoreContainer.getInstance().exists(core));
        // Once the core is unloaded it can't be reloaded, and the store wraps the underlying
        // IllegalStateException.
        DataStoreException e = assertThrows(DataStoreException.class,
                () -> store.execute(SolrStatement.Options.std(), SolrStatement.reload(core, "<schema/>", false)));
        assertTrue(e.getCause() instanceof IllegalStateException);
    }
}
