/*
 * Tests the graph that a running test node serves, through one shared Gremlin driver client and
 * through the node's own in-process Cassandra schema and query processor. The class setup submits
 * a schema script and then a data script, waiting on each, so every test starts from the person
 * schema, its name index, the people marko, josh and peter, and marko's two knows edges. The tests
 * add labels, keys and edges to that same graph and never remove them, so schema and data build up
 * across tests in whatever order JUnit runs them. The helpers turn a request into its result
 * objects or into its failure message.
 */
package com.datastax.bdp.graph.impl;

import com.datastax.bdp.gcore.events.EventObserverManager;
import com.datastax.bdp.server.TestNode;
import com.datastax.dse.byos.shade.com.google.common.base.Throwables;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import org.apache.cassandra.config.Schema;
import org.apache.cassandra.cql3.QueryProcessor;
import org.apache.commons.configuration.BaseConfiguration;
import org.apache.tinkerpop.gremlin.driver.Client;
import org.apache.tinkerpop.gremlin.driver.Result;
import org.apache.tinkerpop.gremlin.structure.util.GraphFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import static org.junit.Assert.*;

/**
 * The node graph that Gremlin Server serves (conf/dse-graph.properties, named graph), through gremlin-driver:
 * its schema and data, one request each, committed with the request.
 */
public class GraphServingTest {

    /**
     * Prepended to each schema script so that its lines can call `schema`; the scripts that follow
     * it start straight with `schema.` calls.
     */
    private static final String SCHEMA = "schema = new com.datastax.bdp.graph.api.schema.Schema(graph.schema())\n";

    private static Client client;

    @BeforeClass
    public static void schemaThenData() throws Exception {
        // Connects before anything is submitted; the same client serves every test until the class
        // teardown closes it.
        client = TestNode.gremlin().connect();
        // Waiting on `all().get()` makes the data script below run only once this schema exists,
        // and any server error fails the whole class here; the materialized `byName` index is what
        // the query profiles in readsOfTheCommittedData look for.
        client.submit("def schema = new com.datastax.bdp.graph.api.schema.Schema(graph.schema())\n"
                + "schema.propertyKey('name').Text().single().create()\n"
                + "schema.propertyKey('age').Int().single().create()\n"
                + "schema.vertexLabel('person').properties('name', 'age').create()\n"
                + "schema.edgeLabel('knows').connection('person', 'person').create()\n"
                + "schema.vertexLabel('person').index('byName').materialized().by('name').add()").all().get();
        // One script, so the `marko`, `josh` and `peter` variables are still bound when the edges
        // are added: marko knows josh and peter, which gives the three persons counted in later
        // tests.
        client.submit("marko = g.addV('person').property('name', 'marko').property('age', 29).next()\n"
                + "josh = g.addV('person').property('name', 'josh').property('age', 32).next()\n"
                + "peter = g.addV('person').property('name', 'peter').property('age', 35).next()\n"
                + "marko.addEdge('knows', josh)\n"
                + "marko.addEdge('knows', peter)").all().get();
    }

    @AfterClass
    public static void close() {
        client.close();
    }

    /**
     * Unwraps each driver Result to its plain object, in the order the server sent them; tests
     * whose order is not fixed compare these as sets.
     */
    private static List<Object> results(String script) throws Exception {
        return client.submit(script).all().get().stream().map(Result::getObject).collect(Collectors.toList());
    }

    private static String failure(String script) {
        // A request refused by the server completes its future exceptionally, so the error arrives
        // as the cause of the ExecutionException; the test fails if the script succeeds instead.
        ExecutionException e = assertThrows(ExecutionException.class, () -> client.submit(script).all().get());
        return e.getCause().getMessage();
    }

    @Test
    public void theServedGraphIsTheNodeGraphOfItsProperties() throws Exception {
        assertEquals(Arrays.asList("graph"), results("graph.name()"));
        // The data keyspace, its system keyspace and the keyspace that holds partition tables,
        // which partitionedVertexLabel reads.
        for (String keyspace : Arrays.asList("graph", "graph_system", "graph_pvt"))
            assertNotNull(keyspace, Schema.instance.getKSMetaData(keyspace));
        BaseConfiguration unnamed = new BaseConfiguration();
        unnamed.setProperty("gremlin.graph", DseGraphFactoryImpl.class.getName());
        // Opening the factory with no graph name must fail; the message is checked on the root
        // cause, since the exception that reaches the test may wrap it.
        RuntimeException e = assertThrows(RuntimeException.class, () -> GraphFactory.open(unnamed));
        assertEquals("Graph name must be specified", Throwables.getRootCause(e).getMessage());
    }

    @Test
    public void readsOfTheCommittedData() throws Exception {
        // the index store's query profiles, which the transactions' observers log
        Logger events = (Logger) LoggerFactory.getLogger(EventObserverManager.class);
        // Captures log events in memory; it must be started, or it drops what it receives.
        ListAppender<ILoggingEvent> lines = new ListAppender<>();
        lines.start();
        events.addAppender(lines);
        // DEBUG lets the observers' query-profile lines through.
        events.setLevel(Level.DEBUG);
        try {
            assertEquals(new HashSet<>(Arrays.asList("josh", "peter")), new HashSet<>(results("g.V().has('person', 'name', 'marko').out('knows').values('name')")));
            assertEquals(Arrays.asList(3L), results("g.V().hasLabel('person').count()"));
            // `within` on the indexed key with two values is what the `IN (?, ?)` profile below
            // expects.
            assertEquals(new HashSet<>(Arrays.asList(32, 35)), new HashSet<>(results("g.V().has('person', 'name', within('josh', 'peter')).values('age')")));
        } finally {
            // Done in finally, so a failed assertion does not leave the appender attached or the
            // level raised for other tests; a null level makes the logger inherit its level again.
            events.detachAppender(lines);
            events.setLevel(null);
        }
        // has() on the indexed key reads the materialized view, within as an IN over it
        List<String> profiles = lines.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
        // The equality lookup made by `has('person', 'name', 'marko')`.
        assertTrue(profiles.stream().anyMatch(line -> line.contains("FROM \"graph\".\"person_p_byName\" WHERE \"name\" = ?")));
        assertTrue(profiles.stream().anyMatch(line -> line.contains("FROM \"graph\".\"person_p_byName\" WHERE \"name\" IN (?, ?)")));

        // a label or a key that the schema lacks is refused, and nothing is written
        assertTrue(failure("g.addV('robot').property('name', 'r')").contains("Unknown vertex label 'robot'"));
        assertTrue(failure("g.addV('person').property('name', 'y').property('colour', 'red')").contains("Unknown property key 'colour'"));
        // Still 3 persons, so neither refused addV wrote a vertex.
        assertEquals(Arrays.asList(3L), results("g.V().hasLabel('person').count()"));
    }

    @Test
    public void theSchemaTraversesItsGraph() throws Exception {
        // The Schema wrapper's own traversal sees the same three persons.
        assertEquals(Arrays.asList(3L), results("new com.datastax.bdp.graph.api.schema.Schema(graph.schema()).traversal().V().hasLabel('person').count()"));
    }

    /**
     * A star's incoming follows edges are kept in the partition table (graph_pvt), written by the index on the
     * fans' edge table, and read back from there; an edge index on the partition is a view over that table.
     */
    @Test
    public void partitionedVertexLabel() throws Exception {
        // Refused because no `likes` edge label exists at this point.
        assertTrue(failure(SCHEMA + "schema.vertexLabel('person').partition().inE('likes').add()").contains("Unknown edge label 'likes'"));
        // The script ends with a string literal, so the request returns that string; the TTL of
        // 900 is checked below.
        results(SCHEMA + "schema.propertyKey('since').Int().single().create()\n"
                + "schema.vertexLabel('star').properties('name').create()\n"
                + "schema.vertexLabel('fan').properties('name').create()\n"
                + "schema.edgeLabel('follows').properties('since').connection('fan', 'star').ttl(900).create()\n"
                + "schema.vertexLabel('star').partition().inE('follows').add()\n'partitioned'");
        // Adds fans f1, f2 and f3 with `since` 2011, 2012 and 2013, each following ada.
        results("ada = g.addV('star').property('name', 'ada').next()\n"
                + "[1, 2, 3].each { g.addV('fan').property('name', 'f' + it).next().addEdge('follows', ada, 'since', 2010 + it) }");
        assertEquals(Arrays.asList(3L), results("g.V().has('star', 'name', 'ada').in('follows').count()"));
        assertEquals(new HashSet<>(Arrays.asList("f1", "f2", "f3")), new HashSet<>(results("g.V().has('star', 'name', 'ada').in('follows').values('name')")));
        // The outgoing side, from a fan, still reaches ada.
        assertEquals(Arrays.asList("ada"), results("g.V().has('fan', 'name', 'f1').out('follows').values('name')"));
        // An edge index on the partition, which must appear as a view in graph_pvt.
        results(SCHEMA + "schema.vertexLabel('star').index('bySince').inE('follows').by('since').add()\n'indexed'");
        assertFalse(Schema.instance.getKSMetaData("graph_pvt").views.isEmpty());
        // `since` 2012 belongs to the edge of the second fan, f2.
        assertEquals(Arrays.asList("f2"), results("g.V().has('star', 'name', 'ada').inE('follows').has('since', 2012).outV().values('name')"));
        // Dropping f1's edge leaves ada with two followers.
        results("g.V().has('fan', 'name', 'f1').outE('follows').drop()");
        assertEquals(Arrays.asList(2L), results("g.V().has('star', 'name', 'ada').in('follows').count()"));
        // the partition's rows take the edges' TTL and lose a property dropped from an edge
        assertTtl(900, "SELECT ttl(edge_exists) AS t FROM graph_pvt.pvt_star_follows_in");
        results("g.V().has('fan', 'name', 'f3').outE('follows').properties('since').drop()");
        // Only f2 and f3 still follow ada, and f3's edge lost `since`, so only 2012 remains.
        assertEquals(Arrays.asList(2012), results("g.V().has('star', 'name', 'ada').inE('follows').values('since')"));

        // removing the partition drops its index on the fans' edge table
        assertEquals(1, Schema.instance.getCFMetaData("graph", "fan_e").getIndexes().size());
        // Removes every partition of `star`, leaving the fans' edge table without indexes.
        results("graph.schema().vertexLabel('star').partitions().each { it.remove() }\n'removed'");
        assertTrue(Schema.instance.getCFMetaData("graph", "fan_e").getIndexes().isEmpty());
    }

    private static List<Object> results(String script, Object id) throws Exception {
        // Binds the id to the script variable `vid`.
        return client.submit(script, Collections.singletonMap("vid", id)).all().get().stream().map(Result::getObject).collect(Collectors.toList());
    }

    /**
     * A sensor's id is its sid and ts, written as its table's key columns and read back as its properties.
     */
    @Test
    public void verticesWithTheirOwnIds() throws Exception {
        // Sensor vertices are keyed by `sid` as partition key and `ts` as clustering key.
        results(SCHEMA + "schema.propertyKey('sid').Text().single().create()\n"
                + "schema.propertyKey('ts').Int().single().create()\n"
                + "schema.propertyKey('val').Int().single().create()\n"
                + "schema.vertexLabel('sensor').partitionKey('sid').clusteringKey('ts').properties('val').create()\n'ok'");
        // in a list, as a map result comes as its entries
        Object id = results("[g.addV('sensor').property('sid', 's1').property('ts', 1).property('val', 10).next().id()]").get(0);
        // Same `sid`, different `ts`: a second, separate vertex, so two sensors match `s1` below.
        results("g.addV('sensor').property('sid', 's1').property('ts', 2).property('val', 11)");
        // Without `ts` the id is incomplete, and the vertex is refused.
        assertTrue(failure("g.addV('sensor').property('sid', 's1').property('val', 12)").contains("requires a value of its id property key 'ts'"));

        assertEquals(new HashSet<>(Arrays.asList(10, 11)), new HashSet<>(results("g.V().hasLabel('sensor').values('val')")));
        assertEquals(Arrays.asList(2L), results("g.V().has('sensor', 'sid', 's1').count()"));
        assertEquals(Arrays.asList(10), results("g.V(vid).values('val')", id));
        // The string form of the same id finds the same vertex, with value 10.
        assertEquals(Arrays.asList(10), results("g.V(vid).values('val')", id.toString()));
    }

    @Test
    public void metaProperties() throws Exception {
        results(SCHEMA + "schema.propertyKey('year').Int().single().create()\n"
                + "schema.propertyKey('city').Text().single().properties('year').create()\n"
                + "schema.vertexLabel('person').properties('city').add()\n'ok'");
        // Sets marko's `city` together with its `year` meta-property.
        results("g.V().has('person', 'name', 'marko').next().property('city', 'santa fe', 'year', 2005)");
        assertEquals(Arrays.asList(2005), results("g.V().has('person', 'name', 'marko').properties('city').values('year')"));
        // Rewrites the meta-property of the stored city, from 2005 to 2006.
        results("g.V().has('person', 'name', 'marko').properties('city').property('year', 2006)");
        assertEquals(Arrays.asList(2006), results("g.V().has('person', 'name', 'marko').properties('city').values('year')"));
        // Drops only the meta-property, so the city value stays.
        results("g.V().has('person', 'name', 'marko').properties('city').properties('year').drop()");
        assertEquals(Arrays.asList("santa fe"), results("g.V().has('person', 'name', 'marko').values('city')"));
        assertTrue(results("g.V().has('person', 'name', 'marko').properties('city').values('year')").isEmpty());
        // The meta key `colour` is not declared on `city`, so the write is refused and both keys
        // are named.
        assertTrue(failure("g.V().has('person', 'name', 'josh').next().property('city', 'x', 'colour', 'red')")
                           .contains("Unknown property key 'colour' of property key 'city'"));
    }

    /**
     * Only the changed keys of a stored edge are written; an edge changed and dropped in one request stays dropped.
     */
    @Test
    public void changesOfStoredEdges() throws Exception {
        results(SCHEMA + "schema.propertyKey('weight').Int().single().create()\n"
                + "schema.edgeLabel('met').properties('weight').connection('person', 'person').create()\n'ok'");
        // Two `met` edges from marko, to josh and to peter, each with weight 1.
        results("g.V().has('person', 'name', 'marko').next().addEdge('met', g.V().has('person', 'name', 'josh').next(), 'weight', 1)\n"
                + "g.V().has('person', 'name', 'marko').next().addEdge('met', g.V().has('person', 'name', 'peter').next(), 'weight', 1)");
        // Updates both edges to weight 2.
        results("g.V().has('person', 'name', 'marko').outE('met').property('weight', 2)");
        assertEquals(Arrays.asList(2, 2), results("g.V().has('person', 'name', 'marko').outE('met').values('weight')"));
        // Josh's incoming side shows the same updated weight.
        assertEquals(Arrays.asList(2), results("g.V().has('person', 'name', 'josh').inE('met').values('weight')"));
        // Removes `weight` from every met edge; the edges themselves stay, as the count of 2
        // shows.
        results("g.E().hasLabel('met').properties('weight').drop()");
        assertEquals(Arrays.asList(2L), results("g.E().hasLabel('met').count()"));
        assertTrue(results("g.E().hasLabel('met').values('weight')").isEmpty());
        // Changed and removed in one request; only the edge to josh must remain afterwards.
        results("e = g.V().has('person', 'name', 'peter').inE('met').next()\ne.property('weight', 3)\ne.remove()");
        assertEquals(Arrays.asList("josh"), results("g.V().has('person', 'name', 'marko').out('met').values('name')"));
    }

    /**
     * The rows of a label's vertices and edges, and the values of a key, take their schema's TTL.
     */
    @Test
    public void timesToLive() throws Exception {
        // Label TTLs of 600 for `shortlived` vertices and 700 for `brief` edges, and a key TTL of
        // 500 for `temp`.
        results(SCHEMA + "schema.vertexLabel('shortlived').properties('name').ttl(600).create()\n"
                + "schema.propertyKey('temp').Text().single().ttl(500).create()\n"
                + "schema.vertexLabel('person').properties('temp').add()\n"
                + "schema.edgeLabel('brief').connection('person', 'person').ttl(700).create()\n'ok'");
        // The traversals that are not last in the script need `iterate()`, or their writes would
        // not happen.
        results("g.addV('shortlived').property('name', 's').iterate()\n"
                + "g.V().has('person', 'name', 'peter').property('temp', 'hot').iterate()\n"
                + "g.V().has('person', 'name', 'peter').next().addEdge('brief', g.V().has('person', 'name', 'josh').next())");
        assertTtl(600, "SELECT ttl(vertex_exists) AS t FROM graph.shortlived_p");
        assertTtl(500, "SELECT ttl(temp) AS t FROM graph.person_p");
        // Covers the row of peter's `brief` edge to josh.
        assertTtl(700, "SELECT ttl(edge_exists) AS t FROM graph.person_e");
    }

    private static void assertTtl(int ttl, String select) {
        List<Integer> ttls = new ArrayList<>();
        // Rows whose selected cell has no TTL (such as persons without `temp`) have no `t` and are
        // skipped.
        QueryProcessor.executeInternal(select).forEach(row -> {
            if (row.has("t"))
                ttls.add(row.getInt("t"));
        });
        // At least one row must carry a TTL.
        assertFalse(select, ttls.isEmpty());
        // Allows up to 60 seconds between write and check: for 900, each TTL must lie in 841 to
        // 900.
        assertTrue(ttls.toString(), ttls.stream().allMatch(t -> t <= ttl && t > ttl - 60));
    }

    @Test
    public void theGraphOfItsConfigurationIsTheGraph() throws Exception {
        // Opening a graph from the served graph's own configuration gives back the same instance,
        // so `is(graph)` yields true.
        assertEquals(Arrays.asList(true), results("org.apache.tinkerpop.gremlin.structure.util.GraphFactory.open(graph.configuration()).is(graph)"));
    }
}
