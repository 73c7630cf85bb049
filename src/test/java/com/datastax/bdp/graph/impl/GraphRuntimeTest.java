/*
 * Tests graph runtime on the started test node. It covers graph opening and its name rule,
 * transaction settings and the vertex cache, cancelling scheduled work when a transaction closes,
 * direct writes and reads through the adjacency store, index and label scans through the index
 * store, and vertices and edges through the public API with commit, rollback, schema checks and
 * ids. Setup commits the same schema into gr1 and gr2. The later API tests build their own graphs,
 * gr3 and gr4, through people, so their data and schema stay apart. Helpers build vertices,
 * properties, edges and mutations straight from schema elements to drive the stores.
 */
package com.datastax.bdp.graph.impl;

import com.datastax.bdp.gcore.config.definition.ConfigOption;
import com.datastax.bdp.gcore.datastore.DataStore;
import com.datastax.bdp.gcore.events.EventObserverManager;
import com.datastax.bdp.gcore.inject.Scheduled;
import com.datastax.bdp.graph.api.property.Cmp;
import com.datastax.bdp.graph.api.exception.SchemaViolationException;
import com.datastax.bdp.graph.api.schema.Schema;
import com.datastax.bdp.graph.config.ConfigurationDefinitions;
import com.datastax.bdp.graph.impl.data.adjacency.AdjacencyListEntriesStandardImpl;
import com.datastax.bdp.graph.impl.data.adjacency.AdjacencyListEntry;
import com.datastax.bdp.graph.impl.data.adjacency.AdjacencyListEntryImpl;
import com.datastax.bdp.graph.impl.data.adjacency.AdjacencyListIndexImpl;
import com.datastax.bdp.graph.impl.data.adjacency.AdjacencyListQuery;
import com.datastax.bdp.graph.impl.data.adjacency.Mutation;
import com.datastax.bdp.graph.impl.data.index.IndexQuery;
import com.datastax.bdp.graph.impl.data.index.IndexResultSet;
import com.datastax.bdp.graph.impl.data.index.IndexStore;
import com.datastax.bdp.graph.impl.data.index.IndexStoreCache;
import com.datastax.bdp.graph.impl.data.index.IndexStoreImpl;
import com.datastax.bdp.graph.impl.datastructures.indexcache.SimpleTransactionIndexCache;
import com.datastax.bdp.graph.impl.datastructures.relations.SimpleAddedRelations;
import com.datastax.bdp.graph.impl.datastructures.relations.SimpleDeletedRelations;
import com.datastax.bdp.graph.impl.element.relation.DsegEdgeImpl;
import com.datastax.bdp.graph.impl.element.relation.DsegVertexPropertyImpl;
import com.datastax.bdp.graph.impl.element.relation.id.local.LocalRelationIdStandardImpl;
import com.datastax.bdp.graph.impl.element.relation.id.local.LocalSinglePropertyIdImpl;
import com.datastax.bdp.graph.impl.element.vertex.DsegVertexImpl;
import com.datastax.bdp.graph.impl.element.vertex.id.VertexIdInternal;
import com.datastax.bdp.graph.impl.element.vertex.id.VertexIdInternalStandardImpl;
import com.datastax.bdp.graph.impl.query.condition.PredicateCondition;
import com.datastax.bdp.graph.impl.query.condition.order.OrderList;
import com.datastax.bdp.graph.impl.schema.SchemaImpl;
import com.datastax.bdp.graph.impl.schema.internal.EdgeLabelInternal;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.RelationType;
import com.datastax.bdp.graph.impl.schema.internal.VertexLabelInternal;
import com.datastax.bdp.server.TestNode;
import com.datastax.dse.byos.shade.com.google.common.collect.ImmutableMap;
import com.datastax.dse.byos.shade.com.google.common.collect.Lists;
import com.datastax.dse.byos.shade.com.google.inject.Key;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.stream.Collectors;

import org.apache.cassandra.cql3.QueryProcessor;
import org.apache.tinkerpop.gremlin.structure.Direction;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.T;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Graphs opened from the started node: transactions, the adjacency store,
 * the index store, and the graph's own vertices and edges in its transactions (its served reads
 * are in GraphServingTest).
 */
public class GraphRuntimeTest {

    /**
     * The graph the transaction and adjacency tests reuse; gr2 is reopened by name where it is
     * needed.
     */
    private static DseGraphImpl gr1;

    /**
     * A vertex of the label with a standard id in community 1.
     */
    private static DsegVertexImpl vertex(DsegTransactionImpl tx, VertexLabelInternal label, long member) {
        // Community 1 and the given member make the id. Members 1 and 2 of one label are therefore
        // different vertices, while the same label and member in gr1 and gr2 give matching ids,
        // which the cache test relies on.
        return new DsegVertexImpl(tx, label, new VertexIdInternalStandardImpl(label, 1, member));
    }

    private static <V> DsegVertexPropertyImpl<V> property(DsegVertexImpl v, PropertyKeyInternal key, V value) {
        return new DsegVertexPropertyImpl<>(v, key, new LocalSinglePropertyIdImpl(key.id()), value, true, Collections.emptyMap());
    }

    private static DsegEdgeImpl edge(RelationType label, DsegVertexImpl out, DsegVertexImpl in) {
        // Each call draws a new random UUID as the edge's local id, so two edges built between the
        // same vertices are distinct. The cast requires the relation type to be an edge label.
        return new DsegEdgeImpl((EdgeLabelInternal) label, out, in, new LocalRelationIdStandardImpl(UUID.randomUUID()), true, Collections.emptyMap());
    }

    private static Mutation mutation(List<AdjacencyListEntry> additions, List<AdjacencyListEntry> deletions) {
        // One vertex's additions and deletions. persist takes a map from each vertex id to such a
        // mutation, so several vertices can be written in one call.
        return new Mutation(new AdjacencyListEntriesStandardImpl(additions), new AdjacencyListEntriesStandardImpl(deletions));
    }

    private static List<AdjacencyListEntry> query(DsegTransactionImpl tx, DsegVertexImpl v, RelationType type, Direction direction) {
        // Reads through the first adjacency index of the vertex's label for the given key or edge
        // label, with no extra conditions and no order. The limit of 10 caps what any test here
        // can get back.
        AdjacencyListQuery q = tx.adjacencyListStore.buildQuery(AdjacencyListIndexImpl.of(v.vertexLabel(), type, false).iterator().next(), direction,
                Collections.emptyMap(), OrderList.NO_ORDER, 10);
        return tx.adjacencyListStore.query(tx.context, v, q).stream().collect(Collectors.toList());
    }

    @BeforeClass
    public static void start() throws Exception {
        TestNode.start();
        // graphs of their own: other tests on this node define graph g1 differently
        gr1 = (DseGraphImpl) DseGraphFactoryImpl.getFactory().open("gr1");
        // Each graph gets the schema in its own schema transaction, committed through tx.schema
        // before the try closes it.
        for (DseGraphImpl g : Arrays.asList(gr1, (DseGraphImpl) DseGraphFactoryImpl.getFactory().open("gr2")))
        try (DsegTransactionImpl tx = g.newTransaction("schema", Collections.emptyMap(), Optional.empty(), Optional.empty(), new EventObserverManager())) {
            Schema schema = new Schema((SchemaImpl) tx.schema);
            // name is created first because both labels list it.
            schema.propertyKey("name").Text().single().create();
            schema.vertexLabel("person").properties("name").create();
            schema.vertexLabel("place").properties("name").create();
            // Adds a 60-second property cache to place; the adjacency test later reads through
            // this cache after the row is gone.
            schema.vertexLabel("place").cache().properties().ttl(60).add();
            schema.edgeLabel("knows").connection("person", "person").create();
            // The materialized index that the index store test queries by name.
            schema.vertexLabel("person").index("byName").materialized().by("name").add();
            tx.schema.commit();
        }
    }

    private static DsegTransactionImpl transaction(String graph, Map<ConfigOption<?>, Object> options) {
        // Opens the graph by name and starts a test transaction with the given options; the caller
        // must close it.
        DseGraphImpl g = (DseGraphImpl) DseGraphFactoryImpl.getFactory().open(graph);
        return g.newTransaction("test", options, Optional.empty(), Optional.empty(), new EventObserverManager());
    }

    @Test
    public void openGraphAndTransaction() throws Exception {
        DseGraphImpl g = (DseGraphImpl) DseGraphFactoryImpl.getFactory().open("g1");
        assertEquals("g1", g.name());
        try {
            // The hyphen breaks the name rule of letters, digits and underscores, so opening is
            // refused with the message below.
            DseGraphFactoryImpl.getFactory().open("my-graph");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("gremlin.graph.name must only consist of letters, numbers, and underscores: my-graph is invalid", e.getMessage());
        }

        // Single-thread mode with a cache size of 20: the asserts expect the single threading
        // model and the simple structures for added relations, deleted relations and the index
        // cache.
        try (DsegTransactionImpl tx = gr1.newTransaction("test", ImmutableMap.of(ConfigurationDefinitions.TX_SINGLE_THREAD, true,
                ConfigurationDefinitions.TX_VERTEX_CACHE_SIZE, 20L), Optional.empty(), Optional.empty(), new EventObserverManager())) {
            assertSame(gr1, tx.graph);
            assertEquals(DsegTransaction.ThreadingModel.Single, tx.threadingModel);
            assertTrue(tx.addedRelations instanceof SimpleAddedRelations);
            assertTrue(tx.deletedRelations instanceof SimpleDeletedRelations);
            assertTrue(tx.indexCache instanceof SimpleTransactionIndexCache);
            // a writable transaction's vertex cache holds at least 100 vertices, whatever the setting
            VertexLabelInternal person = tx.schema.vertexLabel("person");
            List<DsegVertexImpl> loaded = new ArrayList<>();
            // Loads members 0 to 99 through a loader that returns the vertex itself, so get must
            // hand back exactly that instance.
            for (long member = 0; member < 100; member++) {
                DsegVertexImpl v = vertex(tx, person, member);
                loaded.add(v);
                assertSame(v, tx.vertexCache.get(v.assignedId(), id -> v));
            }
            // All 100 vertices are still cached, even though the setting of 20 would have held
            // only a fifth of them.
            for (DsegVertexImpl v : loaded)
                assertTrue(tx.vertexCache.contains(v.assignedId()));
        }
        try {
            // Building the transaction component without a transaction module fails with
            // IllegalStateException.
            DaggerTransactionComponent.builder().build();
            fail();
        } catch (IllegalStateException e) {
            assertEquals("transactionModule must be set", e.getMessage());
        }
    }

    @Test
    public void closingATransactionStopsItsSharedData() throws Exception {
        // The node's scheduler for Scheduled tasks. Counting its queued tasks that are not
        // cancelled, before and after opening and closing a transaction, shows that anything the
        // transaction scheduled was cancelled at close.
        ScheduledThreadPoolExecutor scheduler = (ScheduledThreadPoolExecutor) TestNode.getInstance(Key.get(ScheduledExecutorService.class, Scheduled.class));
        long before = scheduler.getQueue().stream().filter(task -> !((Future<?>) task).isCancelled()).count();
        gr1.newTransaction("test", Collections.emptyMap(), Optional.empty(), Optional.empty(), new EventObserverManager()).close();
        assertEquals(before, scheduler.getQueue().stream().filter(task -> !((Future<?>) task).isCancelled()).count());
    }

    @Test
    public void adjacencyStore() throws Exception {
        try (DsegTransactionImpl tx = gr1.newTransaction("test", Collections.emptyMap(), Optional.empty(), Optional.empty(), new EventObserverManager())) {
            VertexLabelInternal person = tx.schema.vertexLabel("person");
            PropertyKeyInternal name = tx.schema.propertyKey("name");
            RelationType knows = tx.schema.edgeLabel("knows");
            DsegVertexImpl v1 = vertex(tx, person, 1), v2 = vertex(tx, person, 2);
            DsegEdgeImpl edge = edge(knows, v1, v2);
            // A single persist writes v1's name "marko" and v1's side of the knows edge to v2.
            tx.adjacencyListStore.persist(tx.context, ImmutableMap.of(v1.assignedId(), mutation(Arrays.asList(
                    new AdjacencyListEntryImpl(property(v1, name, "marko"), 0), new AdjacencyListEntryImpl(edge, 0)),
                    Collections.emptyList())));

            // Reading the name key outward gives the one property written.
            List<AdjacencyListEntry> properties = query(tx, v1, name, Direction.OUT);
            assertEquals(1, properties.size());
            assertEquals("marko", properties.get(0).getPropertyValue());
            // Even with BOTH, only one entry comes back, because only v1's side was written. It
            // points OUT to v2 and carries the edge's own local id.
            List<AdjacencyListEntry> edges = query(tx, v1, knows, Direction.BOTH);
            assertEquals(1, edges.size());
            assertEquals(Direction.OUT, edges.get(0).getDirection());
            assertEquals(v2.assignedId(), edges.get(0).getOtherVertexId());
            assertEquals(edge.localId(), edges.get(0).getRelationId());

            // Deleting an entry with the same edge and id removes it, so the next read is empty.
            tx.adjacencyListStore.persist(tx.context, ImmutableMap.of(v1.assignedId(), mutation(Collections.emptyList(),
                    Collections.singletonList(new AdjacencyListEntryImpl(edge, 0)))));
            assertTrue(query(tx, v1, knows, Direction.BOTH).isEmpty());

            // a null value is refused before anything is written
            DsegVertexImpl v3 = vertex(tx, person, 3);
            try {
                // The mutation holds a valid edge followed by a property with a null value. The
                // persist throws, and the read below shows the edge was not stored either.
                tx.adjacencyListStore.persist(tx.context, ImmutableMap.of(v3.assignedId(), mutation(Arrays.asList(
                        new AdjacencyListEntryImpl(edge(knows, v3, v1), 0), new AdjacencyListEntryImpl(property(v3, name, null), 0)),
                        Collections.emptyList())));
                fail();
            } catch (IllegalArgumentException expected) {
            }
            assertTrue(query(tx, v3, knows, Direction.BOTH).isEmpty());

            // the label's cache serves a repeated query, even once the row is gone behind the store's back
            DsegVertexImpl p = vertex(tx, tx.schema.vertexLabel("place"), 1);
            // Writes "paris" for place member 1 in gr1 and reads it once.
            tx.adjacencyListStore.persist(tx.context, ImmutableMap.of(p.assignedId(), mutation(Collections.singletonList(
                    new AdjacencyListEntryImpl(property(p, name, "paris"), 0)), Collections.emptyList())));
            assertEquals("paris", query(tx, p, name, Direction.OUT).get(0).getPropertyValue());
            // Deletes the row straight from the place_p table with CQL. The next read still
            // returns "paris", which comes from the label's 60-second cache.
            QueryProcessor.executeInternal("DELETE FROM gr1.place_p WHERE community_id = 1");
            assertEquals("paris", query(tx, p, name, Direction.OUT).get(0).getPropertyValue());

            // the same vertex (label and vertex ids) in another graph is not served from this graph's cache
            try (DsegTransactionImpl tx2 = transaction("gr2", Collections.emptyMap())) {
                // p2 has the same label, community and member as p, yet gr2 stores and returns
                // "rome", not gr1's cached "paris".
                DsegVertexImpl p2 = vertex(tx2, tx2.schema.vertexLabel("place"), 1);
                tx2.adjacencyListStore.persist(tx2.context, ImmutableMap.of(p2.assignedId(), mutation(Collections.singletonList(
                        new AdjacencyListEntryImpl(property(p2, tx2.schema.propertyKey("name"), "rome"), 0)), Collections.emptyList())));
                assertEquals("rome", query(tx2, p2, tx2.schema.propertyKey("name"), Direction.OUT).get(0).getPropertyValue());
            }
        }
    }

    @Test
    public void indexStore() throws Exception {
        DseGraphImpl gr2 = (DseGraphImpl) DseGraphFactoryImpl.getFactory().open("gr2");
        try (DsegTransactionImpl tx = gr2.newTransaction("test", Collections.emptyMap(), Optional.empty(), Optional.empty(), new EventObserverManager())) {
            VertexLabelInternal person = tx.schema.vertexLabel("person");
            PropertyKeyInternal name = tx.schema.propertyKey("name");
            DsegVertexImpl v1 = vertex(tx, person, 1), v2 = vertex(tx, person, 2);
            // each vertex with its exists row, which the label scan reads
            PropertyKeyInternal exists = tx.schema.implicits().vertexExists();
            // Writes both persons with their exists flag and their names in one persist call.
            tx.adjacencyListStore.persist(tx.context, ImmutableMap.of(
                    v1.assignedId(), mutation(Arrays.asList(new AdjacencyListEntryImpl(property(v1, exists, true), 0),
                            new AdjacencyListEntryImpl(property(v1, name, "marko"), 0)), Collections.emptyList()),
                    v2.assignedId(), mutation(Arrays.asList(new AdjacencyListEntryImpl(property(v2, exists, true), 0),
                            new AdjacencyListEntryImpl(property(v2, name, "josh"), 0)), Collections.emptyList())));

            // An index store for gr2 over the node's cache and data store, running on the common
            // fork-join pool.
            IndexStore store = new IndexStoreImpl(TestNode.getInstance(IndexStoreCache.class), "gr2", ForkJoinPool.commonPool(), TestNode.getInstance(DataStore.class));
            // An equality query on the byName index for "marko" with limit 10 finds only v1.
            IndexQuery byName = store.buildIndexQuery(person.vertexIndex("byName"), PredicateCondition.of(name, Cmp.eq, "marko"), OrderList.NO_ORDER, 10, false);
            assertEquals(Collections.singletonList(v1.assignedId()), ids(store.query(tx.context, byName)));
            IndexQuery scan = store.buildScanQuery(person, 10);
            // The label scan finds both persons; the two sides are compared as sets because the
            // result order is not fixed.
            assertEquals(new HashSet<>(Arrays.asList(v1.assignedId(), v2.assignedId())), new HashSet<>(ids(store.query(tx.context, scan))));
            // In count mode the result's size still reports the two vertices.
            scan.setCount(true);
            assertEquals(2, store.query(tx.context, scan).size());
        }
    }

    /**
     * A graph of its own with name (Text), age (Int), person (name, age) and knows person->person,
     * defined in the graph's transaction and committed with it.
     */
    private static DseGraphImpl people(String name) {
        DseGraphImpl g = (DseGraphImpl) DseGraphFactoryImpl.getFactory().open(name);
        // The schema is defined in the graph's current transaction, so g.tx().commit() below
        // commits it.
        Schema schema = new Schema((SchemaImpl) ((DseGraphTransaction) g.tx()).current().schema());
        schema.propertyKey("name").Text().single().create();
        schema.propertyKey("age").Int().single().create();
        schema.vertexLabel("person").properties("name", "age").create();
        schema.edgeLabel("knows").connection("person", "person").create();
        g.tx().commit();
        return g;
    }

    private static long countPersons(DseGraphImpl g) {
        // Counts persons with a label scan in count mode, limit 100. Any failure becomes an
        // AssertionError, so callers need no throws clause.
        try (DsegTransactionImpl tx = g.newTransaction("test", Collections.emptyMap(), Optional.empty(), Optional.empty(), new EventObserverManager())) {
            IndexStore store = new IndexStoreImpl(TestNode.getInstance(IndexStoreCache.class), g.name(), ForkJoinPool.commonPool(), TestNode.getInstance(DataStore.class));
            IndexQuery scan = store.buildScanQuery(tx.schema.vertexLabel("person"), 100);
            scan.setCount(true);
            return store.query(tx.context, scan).size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void changeAndRemove() {
        DseGraphImpl g = people("gr3");
        // Three persons and two knows edges from marko, committed together.
        Vertex marko = g.addVertex(T.label, "person", "name", "marko", "age", 29);
        Vertex josh = g.addVertex(T.label, "person", "name", "josh", "age", 32);
        Vertex peter = g.addVertex(T.label, "person", "name", "peter", "age", 35);
        marko.addEdge("knows", josh);
        marko.addEdge("knows", peter);
        g.tx().commit();

        // Removes marko's edge to peter and changes josh's age to 33, both in one later commit.
        g.vertices(marko.id()).next().edges(Direction.OUT, "knows").forEachRemaining(e -> {
            if (e.inVertex().equals(peter))
                e.remove();
        });
        g.vertices(josh.id()).next().property("age", 33);
        g.tx().commit();

        // Only the edge to josh is left. Age is single-valued, so 33 replaces 32, and peter has no
        // edges in either direction, so the removal reached his side too.
        List<Edge> knows = Lists.newArrayList(g.vertices(marko.id()).next().edges(Direction.OUT, "knows"));
        assertEquals(1, knows.size());
        assertEquals("josh", knows.get(0).inVertex().value("name"));
        assertEquals(Collections.singletonList(33), Lists.newArrayList(g.vertices(josh.id()).next().values("age")));
        assertFalse(g.vertices(peter.id()).next().edges(Direction.BOTH).hasNext());
        // Ends the reading transaction without writing.
        g.tx().rollback();

        // A vertex that is added and then rolled back cannot be found by its id.
        Object x = g.addVertex(T.label, "person", "name", "x").id();
        g.tx().rollback();
        assertFalse(g.vertices(x).hasNext());

        // a label or a key that the schema lacks is refused, and nothing is written
        SchemaViolationException e = assertThrows(SchemaViolationException.class, () -> g.addVertex(T.label, "robot", "name", "r"));
        // An unknown label is refused with a message naming it.
        assertEquals("Unknown vertex label 'robot'", e.getMessage());
        e = assertThrows(SchemaViolationException.class, () -> g.addVertex(T.label, "person", "name", "y", "colour", "red"));
        // An unknown key is refused with a message naming both the key and the label.
        assertEquals("Unknown property key 'colour' of vertex label 'person'", e.getMessage());
        // After both refusals, the commit still leaves only the three persons: neither refused
        // vertex nor the rolled-back one was stored.
        g.tx().commit();
        assertEquals(3, countPersons(g));
    }

    @Test
    public void elementIds() {
        DseGraphImpl g = people("gr4");
        Vertex marko = g.addVertex(T.label, "person", "name", "marko", "age", 29);
        Vertex josh = g.addVertex(T.label, "person", "name", "josh", "age", 32);
        Edge knows = marko.addEdge("knows", josh);
        g.tx().commit();

        // A vertex id is a map whose keys come in the order label, community_id, member_id. Both
        // the map and its toString find the same vertex.
        Map<String, Object> id = (Map<String, Object>) marko.id();
        assertEquals(Arrays.asList("label", "community_id", "member_id"), new ArrayList<>(id.keySet()));
        assertEquals("marko", g.vertices(id).next().value("name"));
        assertEquals(marko, g.vertices(id.toString()).next());
        // An edge can be found by its id and by that id's toString, and it still leads to josh.
        Edge edge = g.edges(knows.id()).next();
        assertEquals(knows, edge);
        assertEquals(knows, g.edges(knows.id().toString()).next());
        assertEquals("josh", edge.inVertex().value("name"));

        // A map without the id keys is refused with a message that shows the map.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> g.vertices(ImmutableMap.of("foo", 1)));
        assertEquals("Unrecognized vertex id: {foo=1}", e.getMessage());
        g.tx().rollback();
    }

    private static List<VertexIdInternal> ids(IndexResultSet result) {
        // Collects the vertex ids of the result set in the order it iterates them.
        List<VertexIdInternal> ids = new ArrayList<>();
        result.forEach(ids::add);
        return ids;
    }
}
