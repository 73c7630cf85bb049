/*
 * Tests schema definition, describe() text, JSON storage and DDL against a test node. data()
 * creates a graph's system keyspace and opens shared data on it in a dataspace named by each test,
 * which keeps the tests apart. schema() builds a SchemaImpl from shared data, an id factory, a
 * migration listener and a data store. detached() uses a counter for ids, a no-op listener and no
 * store, so no tables are touched. commitAndIds alone uses the real id allocator and the migration
 * listener, and checks the tables, views and columns it finds in system_schema after each commit.
 */
package com.datastax.bdp.graph.impl.schema;

import com.datastax.bdp.gcore.datastore.CqlStatement;
import com.datastax.bdp.gcore.datastore.DataStore;
import com.datastax.bdp.gcore.datastore.Row;
import com.datastax.bdp.gcore.security.Authorization;
import com.datastax.bdp.gcore.shareddata.SharedData;
import com.datastax.bdp.gcore.shareddata.SharedDataFactory;
import com.datastax.bdp.graph.api.model.VertexIndex;
import com.datastax.bdp.graph.api.schema.Schema;
import com.datastax.bdp.graph.id.allocator.IdAllocator;
import com.datastax.bdp.graph.impl.data.DDLQueryBuilder;
import com.datastax.bdp.graph.impl.schema.internal.EdgeIndexInternal;
import com.datastax.bdp.graph.impl.schema.internal.SchemaIdFactory;
import com.datastax.bdp.graph.impl.schema.internal.SchemaIdInternal;
import com.datastax.bdp.graph.impl.schema.internal.VertexLabelInternal;
import com.datastax.bdp.server.TestNode;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.junit.Test;

import static org.junit.Assert.*;

public class GraphSchemaTest {
    /**
     * One replica with SimpleStrategy; it is used to create the keyspaces and is also the expected
     * tail of the CREATE KEYSPACE text in ddlText.
     */
    private static final String REPLICATION = "{'class': 'SimpleStrategy', 'replication_factor': 1}";

    /**
     * With getter detection off, Jackson works on fields and the registered modules, matching the
     * mapper of ElementIdsTest.
     */
    private static ObjectMapper mapper() {
        return new ObjectMapper().registerModule(new SchemaModule()).registerModule(new Jdk8Module()).registerModule(new JavaTimeModule())
                .setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE)
                .setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE);
    }

    /**
     * The node's shared data of the graph's system keyspace, made as a graph makes it, in a dataspace of the test's own.
     */
    public static SharedData data(String graph, String dataspace) {
        // The keyspace is created first, with IF NOT EXISTS in its text, so repeated calls for the
        // same graph succeed and the shared data has a keyspace to live in.
        TestNode.getInstance(DataStore.class).execute(CqlStatement.Options.rows(), new DDLQueryBuilder.Factory(null, null).ddl(graph)
                .replicationConfig(REPLICATION).createKeyspace(DDLQueryBuilder.Keyspace.System));
        return TestNode.getInstance(SharedDataFactory.class).create(false, DDLQueryBuilder.Keyspace.System.keyspace(graph), dataspace);
    }

    /**
     * The schema of graph g as a transaction builds it; without a graph its ids come from a counter.
     */
    private static SchemaImpl schema(String graph, SharedData data, SchemaIdFactory ids, SharedData.Listener migrations,
                                     DataStore store) {
        // The graph name, id factory, listener and store are the only varying inputs; the other
        // providers yield null or empty.
        return SchemaImpl_Factory.create(() -> data, () -> ids, () -> null, () -> null, () -> migrations, GraphSchemaTest::mapper,
                () -> Authorization.AUTHORIZED, () -> graph, Optional::empty, Optional::empty, () -> null, () -> store).get();
    }

    private static SchemaImpl detached(String dataspace) {
        AtomicInteger next = new AtomicInteger(1);
        // Ids start at 1 and rise by one per element; a null store means no tables are created.
        return schema("g", data("g", dataspace), type -> new SchemaIdImpl(next.getAndIncrement()), SharedData.NULL_LISTENER, null);
    }

    private static void define(Schema schema) {
        // Keys come before the label that uses them, and the label before the edge connection and
        // the index that refer to it; this order is required.
        schema.propertyKey("name").Text().single().create();
        schema.propertyKey("age").Int().single().create();
        schema.vertexLabel("person").properties("name", "age").create();
        schema.edgeLabel("knows").connection("person", "person").create();
        schema.vertexLabel("person").index("byName").materialized().by("name").add();
    }


    @Test
    public void defineAndDescribe() {
        SchemaImpl model = detached("defineAndDescribe");
        Schema schema = new Schema(model);
        // An empty schema describes as the empty string.
        assertEquals("", schema.describe());
        define(schema);
        assertTrue(schema.vertexLabel("person").exists());
        assertFalse(schema.vertexLabel("place").exists());
        // describe() lists property keys, then edge labels without their connections, then vertex
        // labels and their indexes, and last the connections as separate add() calls, although
        // define made "knows" and its connection in one call.
        assertEquals("schema.propertyKey(\"name\").Text().single().create()\n"
                + "schema.propertyKey(\"age\").Int().single().create()\n"
                + "schema.edgeLabel(\"knows\").multiple().create()\n"
                + "schema.vertexLabel(\"person\").properties(\"name\", \"age\").create()\n"
                + "schema.vertexLabel(\"person\").index(\"byName\").materialized().by(\"name\").add()\n"
                + "schema.edgeLabel(\"knows\").connection(\"person\", \"person\").add()", schema.describe());

        // A space in an index name is refused with this message.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> schema.vertexLabel("person").index("by name").materialized().by("name").add());
        assertEquals("Index names may only be word characters", e.getMessage());
        // A quote in a property key name is refused; only the start of the message is checked.
        e = assertThrows(IllegalArgumentException.class, () -> schema.propertyKey("say \"hi\"").Text().create());
        assertTrue(e.getMessage(), e.getMessage().startsWith("Schema element name"));
        // a secondary index holds one key
        e = assertThrows(IllegalArgumentException.class, () -> model.vertexLabel("person").buildVertexIndex("byBoth").secondary()
                .byPropertyKey("name").byPropertyKey("age").add());
        assertEquals("Secondary indexes may only index one property key", e.getMessage());
    }

    @Test
    public void jsonRoundTrip() {
        SchemaImpl model = detached("jsonRoundTrip");
        Schema schema = new Schema(model);
        define(schema);
        // Bounds run from x -10 to 10 and y -5 to 5; the check at the end of this test uses a
        // point with x 11, outside them.
        schema.propertyKey("place").Point().withBounds(-10, -5, 10, 5).single().create();
        schema.vertexLabel("person").properties("place").add();
        schema.vertexLabel("person").index("byAge").secondary().by("age").add();
        schema.vertexLabel("person").index("search").search().by("name").asText().by("place").withError(0.5, 0.1).add();
        schema.propertyKey("since").Timestamp().single().create();
        // nick is a multiple key carrying the meta-property since, which the bySince index below
        // is built on.
        schema.propertyKey("nick").Text().multiple().properties("since").create();
        schema.vertexLabel("person").properties("nick").add();
        schema.vertexLabel("person").index("bySince").property("nick").by("since").add();
        schema.edgeLabel("knows").properties("since").add();
        schema.vertexLabel("person").index("knowsSince").outE("knows").by("since").add();
        schema.vertexLabel("person").cache().properties().ttl(60).add();
        schema.vertexLabel("person").partition().outE("knows").add();
        SharedData data = data("g", "jsonRoundTrip");
        // commitToLive only adds the schema to the mutation; nothing is written until commit().
        SharedData.MutationBuilder mutation = data.mutationBuilder();
        model.commitToLive(mutation);
        mutation.commit();

        // The schema is read back through a new SharedData on the same keyspace and dataspace, so
        // it comes from what was stored, not from the model in memory.
        SchemaImpl read = SchemaImpl.of("g", data("g", "jsonRoundTrip"), mapper());
        assertEquals(schema.describe(), new Schema(read).describe());
        assertTrue(schema.describe().contains(".by(\"name\").asText().by(\"place\").withError(0.5, 0.1)"));
        VertexLabelInternal person = read.vertexLabel("person");
        // Element ids survive the round trip, so references by id stay valid.
        assertEquals(model.vertexLabel("person").id(), person.id());
        for (String index : new String[]{"byName", "byAge", "search"})
            assertTrue(index, model.vertexLabel("person").vertexIndex(index).deepEquals(person.vertexIndex(index)));
        assertEquals(VertexIndex.Type.Search, person.vertexIndex("search").getType());
        // The read index refers back to the read schema itself, not to the model it was copied
        // from.
        assertSame(read, person.vertexIndex("search").vertexLabel().schema());
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> read.propertyKey("place").convert(new com.datastax.driver.dse.geometry.Point(11, 0)));
        assertTrue(e.getMessage(), e.getMessage().contains("out of the bounds"));
        // Serializing an object whose field holds ImplicitValueType.GENERIC is refused with this
        // message.
        e = assertThrows(IllegalArgumentException.class, () -> mapper().valueToTree(new Object() {
            @com.fasterxml.jackson.annotation.JsonProperty
            ImplicitValueType type = ImplicitValueType.GENERIC;
        }));
        assertTrue(e.getMessage(), e.getMessage().startsWith("Custom value types are not currently supported"));
    }

    @Test
    public void ddlText() {
        // Null arguments are enough here, since this test only builds statement text and runs
        // nothing.
        DDLQueryBuilder.Factory ddl = new DDLQueryBuilder.Factory(null, null);
        assertEquals("CREATE KEYSPACE IF NOT EXISTS \"g1_pvt\" WITH REPLICATION = " + REPLICATION,
                ddl.ddl("g1").replicationConfig(REPLICATION).createKeyspace(DDLQueryBuilder.Keyspace.Pvt).statement());
        // Without a replication config, creating a keyspace statement is refused.
        assertThrows(IllegalArgumentException.class, () -> ddl.ddl("g1").createKeyspace(DDLQueryBuilder.Keyspace.Pvt));

        // an edge index view made on a partition is the one dropped with it
        SchemaImpl model = detached("ddlText");
        Schema schema = new Schema(model);
        define(schema);
        schema.propertyKey("since").Timestamp().single().create();
        schema.edgeLabel("knows").properties("since").add();
        schema.vertexLabel("person").index("knowsSince").outE("knows").by("since").add();
        VertexLabelInternal person = model.vertexLabel("person");
        // A partition on outgoing "knows" edges is added to person, and both statements below are
        // built with it.
        Optional<VertexPartitionInternal> partition = Optional.of((VertexPartitionInternal) person.buildPartition("knows", Direction.OUT).add());
        EdgeIndexInternal index = (EdgeIndexInternal) person.edgeIndex("knowsSince");
        String created = ddl.ddl("g1").addIndex(index, Direction.OUT, partition).statement();
        String dropped = ddl.ddl("g1").dropIndex(index, Direction.OUT, partition).statement();
        // The view name is what follows the DROP prefix; the CREATE text must begin with that same
        // name, so both statements name the same view.
        String view = dropped.substring("DROP MATERIALIZED VIEW IF EXISTS ".length());
        assertTrue(created + " / " + dropped, created.startsWith("CREATE MATERIALIZED VIEW IF NOT EXISTS " + view + " AS SELECT"));
    }

    /**
     * Lists a name column of a system_schema table for one keyspace.
     */
    private static Set<String> names(DataStore store, String column, String table, String keyspace) {
        Set<String> names = new HashSet<>();
        for (Row row : store.execute(CqlStatement.Options.rows(),
                CqlStatement.of("SELECT " + column + " FROM system_schema." + table + " WHERE keyspace_name = ?", keyspace)))
            names.add(row.getString(column));
        return names;
    }

    /**
     * Lists the columns of one table.
     */
    private static Set<String> columns(DataStore store, String keyspace, String table) {
        Set<String> names = new HashSet<>();
        for (Row row : store.execute(CqlStatement.Options.rows(),
                CqlStatement.of("SELECT column_name FROM system_schema.columns WHERE keyspace_name = ? AND table_name = ?", keyspace, table)))
            names.add(row.getString("column_name"));
        return names;
    }

    @Test
    public void commitAndIds() {
        DataStore store = TestNode.getInstance(DataStore.class);
        // This factory has a real store, and the loop creates every keyspace kind for graph g1.
        DDLQueryBuilder.Factory ddl = com.datastax.bdp.graph.impl.data.DDLQueryBuilder$Factory_Factory.create(() -> store, () -> null).get();
        for (DDLQueryBuilder.Keyspace keyspace : DDLQueryBuilder.Keyspace.values())
            store.execute(CqlStatement.Options.rows(), ddl.ddl("g1").replicationConfig(REPLICATION).createKeyspace(keyspace));

        // Both factories allocate from the same schema_ids table in g1_system, as two transactions
        // would.
        SchemaIdFactory ids = SchemaIdFactoryImpl_Factory.create(() -> new IdAllocator.Builder(store, "g1_system", "schema_ids")).get();
        SchemaIdFactory other = SchemaIdFactoryImpl_Factory.create(() -> new IdAllocator.Builder(store, "g1_system", "schema_ids")).get();
        int first = ids.create(SchemaIdInternal.Type.VertexLabel).getId();
        int second = other.create(SchemaIdInternal.Type.VertexLabel).getId();
        int third = ids.create(SchemaIdInternal.Type.VertexLabel).getId();
        // Ids from the two factories interleave but keep rising, for example 1, 2, 3, and vertex
        // label ids stay below Short.MAX_VALUE.
        assertTrue(first + " " + second + " " + third, 0 < first && first < second && second < third && third < Short.MAX_VALUE);
        // Ids of type Other are given at or above Short.MAX_VALUE, apart from the range used for
        // vertex labels.
        assertTrue(other.create(SchemaIdInternal.Type.Other).getId() >= Short.MAX_VALUE);

        SharedData data = TestNode.getInstance(SharedDataFactory.class).create(false, "g1_system", "commitAndIds");
        // The migration listener gets the store, graph name, shared data, mapper and DDL factory;
        // after commit the tables checked below exist in g1.
        SharedData.Listener migrations = SchemaMigrations_Factory.create(() -> store, () -> "g1", () -> data, GraphSchemaTest::mapper, () -> ddl).get();
        SchemaImpl model = schema("g1", data, ids, migrations, store);
        Schema schema = new Schema(model);
        define(schema);
        schema.propertyKey("since").Timestamp().single().create();
        schema.propertyKey("nick").Text().single().properties("since").create();
        schema.vertexLabel("city").properties("name", "age", "nick").create();
        // Each vertex label gets a _p and an _e table, and the materialized index byName becomes
        // the view person_p_byName.
        model.commit();
        assertTrue(names(store, "table_name", "tables", "g1").containsAll(java.util.Arrays.asList("person_p", "person_e", "city_p", "city_e")));
        assertEquals(Set.of("person_p_byName"), names(store, "view_name", "views", "g1"));
        // city_p holds a column per property key and "~since" for the meta-property on nick,
        // besides community_id and member_id.
        assertTrue(columns(store, "g1", "city_p").containsAll(java.util.Arrays.asList("name", "age", "nick", "~since", "community_id", "member_id")));

        // the next transaction reads the committed schema; a removed key and meta-property lose their columns
        SchemaImpl next = schema("g1", data, ids, migrations, store);
        // A new schema on the same shared data sees the committed schema with the same ids.
        assertEquals(model.vertexLabel("person").id(), next.vertexLabel("person").id());
        // Removing age from city and since from nick, then committing, drops both columns from
        // city_p.
        next.vertexLabel("city").removePropertyKey(next.propertyKey("age"));
        next.propertyKey("nick").removePropertyKey(next.propertyKey("since"));
        next.commit();
        Set<String> city = columns(store, "g1", "city_p");
        assertFalse(city.toString(), city.contains("age") || city.contains("~since"));
        // A third schema reads the removals back: city has no age, and nick has no
        // meta-properties.
        SchemaImpl last = schema("g1", data, ids, migrations, store);
        assertNull(last.vertexLabel("city").propertyKey("age"));
        assertTrue(last.propertyKey("nick").propertyKeys().isEmpty());
    }
}
