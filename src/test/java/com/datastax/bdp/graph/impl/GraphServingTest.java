package com.datastax.bdp.graph.impl;

import com.datastax.bdp.gcore.events.EventObserverManager;
import com.datastax.bdp.server.TestNode;
import com.datastax.dse.byos.shade.com.google.common.base.Throwables;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import org.apache.cassandra.config.Schema;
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

    private static Client client;

    @BeforeClass
    public static void schemaThenData() throws Exception {
        client = TestNode.gremlin().connect();
        client.submit("def schema = new com.datastax.bdp.graph.api.schema.Schema(graph.schema())\n"
                + "schema.propertyKey('name').Text().single().create()\n"
                + "schema.propertyKey('age').Int().single().create()\n"
                + "schema.vertexLabel('person').properties('name', 'age').create()\n"
                + "schema.edgeLabel('knows').connection('person', 'person').create()\n"
                + "schema.vertexLabel('person').index('byName').materialized().by('name').add()").all().get();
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

    private static List<Object> results(String script) throws Exception {
        return client.submit(script).all().get().stream().map(Result::getObject).collect(Collectors.toList());
    }

    private static String failure(String script) {
        ExecutionException e = assertThrows(ExecutionException.class, () -> client.submit(script).all().get());
        return e.getCause().getMessage();
    }

    @Test
    public void theServedGraphIsTheNodeGraphOfItsProperties() throws Exception {
        assertEquals(Arrays.asList("graph"), results("graph.name()"));
        for (String keyspace : Arrays.asList("graph", "graph_system", "graph_pvt"))
            assertNotNull(keyspace, Schema.instance.getKSMetaData(keyspace));
        BaseConfiguration unnamed = new BaseConfiguration();
        unnamed.setProperty("gremlin.graph", DseGraphFactoryImpl.class.getName());
        RuntimeException e = assertThrows(RuntimeException.class, () -> GraphFactory.open(unnamed));
        assertEquals("Graph name must be specified", Throwables.getRootCause(e).getMessage());
    }

    @Test
    public void readsOfTheCommittedData() throws Exception {
        // the index store's query profiles, which the transactions' observers log
        Logger events = (Logger) LoggerFactory.getLogger(EventObserverManager.class);
        ListAppender<ILoggingEvent> lines = new ListAppender<>();
        lines.start();
        events.addAppender(lines);
        events.setLevel(Level.DEBUG);
        try {
            assertEquals(new HashSet<>(Arrays.asList("josh", "peter")), new HashSet<>(results("g.V().has('person', 'name', 'marko').out('knows').values('name')")));
            assertEquals(Arrays.asList(3L), results("g.V().hasLabel('person').count()"));
            assertEquals(new HashSet<>(Arrays.asList(32, 35)), new HashSet<>(results("g.V().has('person', 'name', within('josh', 'peter')).values('age')")));
        } finally {
            events.detachAppender(lines);
            events.setLevel(null);
        }
        // has() on the indexed key reads the materialized view, within as an IN over it
        List<String> profiles = lines.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
        assertTrue(profiles.stream().anyMatch(line -> line.contains("FROM \"graph\".\"person_p_byName\" WHERE \"name\" = ?")));
        assertTrue(profiles.stream().anyMatch(line -> line.contains("FROM \"graph\".\"person_p_byName\" WHERE \"name\" IN (?, ?)")));

        // a label or a key that the schema lacks is refused, and nothing is written
        assertTrue(failure("g.addV('robot').property('name', 'r')").contains("Unknown vertex label 'robot'"));
        assertTrue(failure("g.addV('person').property('name', 'y').property('colour', 'red')").contains("Unknown property key 'colour'"));
        assertEquals(Arrays.asList(3L), results("g.V().hasLabel('person').count()"));
    }

    @Test
    public void theSchemaTraversesItsGraph() throws Exception {
        assertEquals(Arrays.asList(3L), results("new com.datastax.bdp.graph.api.schema.Schema(graph.schema()).traversal().V().hasLabel('person').count()"));
    }

    /**
     * A star's incoming follows edges are kept in the partition table (graph_pvt), written by the index on the
     * fans' edge table, and read back from there; an edge index on the partition is a view over that table.
     */
    @Test
    public void partitionedVertexLabel() throws Exception {
        String schema = "schema = new com.datastax.bdp.graph.api.schema.Schema(graph.schema())\n";
        assertTrue(failure(schema + "schema.vertexLabel('person').partition().inE('likes').add()").contains("Unknown edge label 'likes'"));
        results(schema + "schema.propertyKey('since').Int().single().create()\n"
                + "schema.vertexLabel('star').properties('name').create()\n"
                + "schema.vertexLabel('fan').properties('name').create()\n"
                + "schema.edgeLabel('follows').properties('since').connection('fan', 'star').create()\n"
                + "schema.vertexLabel('star').partition().inE('follows').add()\n'partitioned'");
        results("ada = g.addV('star').property('name', 'ada').next()\n"
                + "[1, 2, 3].each { g.addV('fan').property('name', 'f' + it).next().addEdge('follows', ada, 'since', 2010 + it) }");
        assertEquals(Arrays.asList(3L), results("g.V().has('star', 'name', 'ada').in('follows').count()"));
        assertEquals(new HashSet<>(Arrays.asList("f1", "f2", "f3")), new HashSet<>(results("g.V().has('star', 'name', 'ada').in('follows').values('name')")));
        assertEquals(Arrays.asList("ada"), results("g.V().has('fan', 'name', 'f1').out('follows').values('name')"));
        results(schema + "schema.vertexLabel('star').index('bySince').inE('follows').by('since').add()\n'indexed'");
        assertFalse(Schema.instance.getKSMetaData("graph_pvt").views.isEmpty());
        assertEquals(Arrays.asList("f2"), results("g.V().has('star', 'name', 'ada').inE('follows').has('since', 2012).outV().values('name')"));
        results("g.V().has('fan', 'name', 'f1').outE('follows').drop()");
        assertEquals(Arrays.asList(2L), results("g.V().has('star', 'name', 'ada').in('follows').count()"));

        // removing the partition drops its index on the fans' edge table
        assertEquals(1, Schema.instance.getCFMetaData("graph", "fan_e").getIndexes().size());
        results("graph.schema().vertexLabel('star').partitions().each { it.remove() }\n'removed'");
        assertTrue(Schema.instance.getCFMetaData("graph", "fan_e").getIndexes().isEmpty());
    }

    @Test
    public void theGraphOfItsConfigurationIsTheGraph() throws Exception {
        assertEquals(Arrays.asList(true), results("org.apache.tinkerpop.gremlin.structure.util.GraphFactory.open(graph.configuration()).is(graph)"));
    }
}
