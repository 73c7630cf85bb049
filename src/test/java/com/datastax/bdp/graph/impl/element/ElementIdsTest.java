/*
 * Checks element id parsing and mapping against a small schema, the transaction lock's timeout,
 * the limit check of LimitAdjustingIterator and DseGraphCounter's counts per graph. Each test
 * builds its own objects. Two tests build their schema through personSchema, each in a dataspace
 * of its own, so their schema data stays apart.
 */
package com.datastax.bdp.graph.impl.element;

import com.datastax.bdp.gcore.shareddata.SharedData;
import com.datastax.bdp.gcore.security.Authorization;
import com.datastax.bdp.graph.api.schema.Schema;
import com.datastax.bdp.graph.impl.DseGraphCounter;
import com.datastax.bdp.graph.impl.datastructures.lock.LockFailedException;
import com.datastax.bdp.graph.impl.datastructures.lock.ReentrantTransactionLock;
import com.datastax.bdp.graph.impl.element.vertex.id.VertexIdInternal;
import com.datastax.bdp.graph.impl.query.LimitAdjustingIterator;
import com.datastax.bdp.graph.impl.schema.GraphSchemaTest;
import com.datastax.bdp.graph.impl.schema.SchemaIdImpl;
import com.datastax.bdp.graph.impl.schema.SchemaImpl;
import com.datastax.bdp.graph.impl.schema.SchemaImpl_Factory;
import com.datastax.bdp.graph.impl.schema.SchemaModule;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.time.Duration;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.tinkerpop.gremlin.structure.T;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Ids and the small parts.
 */
public class ElementIdsTest {

    /**
     * Getter and is-getter detection are switched off, so Jackson sees fields and whatever the
     * registered modules add, not bean getters.
     */
    private static ObjectMapper mapper() {
        return new ObjectMapper().registerModule(new SchemaModule()).registerModule(new Jdk8Module()).registerModule(new JavaTimeModule())
                .setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE)
                .setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE);
    }

    private static SchemaImpl personSchema(String dataspace) {
        // Schema ids come from this counter starting at 1, so the first element created gets id 1,
        // the next 2, and so on, with no id allocator table.
        AtomicInteger next = new AtomicInteger(1);
        SharedData data = GraphSchemaTest.data("eit", dataspace);
        // Only the shared data, the id factory, the null listener, the mapper, authorization and
        // the graph name "g" are given; the other providers yield null or an empty Optional.
        SchemaImpl model = SchemaImpl_Factory.create(() -> data, () -> type -> new SchemaIdImpl(next.getAndIncrement()), () -> null,
                () -> null, () -> SharedData.NULL_LISTENER, ElementIdsTest::mapper, () -> Authorization.AUTHORIZED, () -> "g",
                Optional::empty, Optional::empty, () -> null, () -> null).get();
        Schema schema = new Schema(model);
        // The property key must exist before the vertex label that lists it, so these two calls
        // keep this order.
        schema.propertyKey("name").Text().single().create();
        schema.vertexLabel("person").properties("name").create();
        return model;
    }

    @Test
    public void standardVertexIdParsesAndMapsBack() {
        // The string form is label, then community id, then member id, split on colons; the parsed
        // map keeps the two numbers as strings.
        Map<String, ?> parsed = ElementIdMapper.parseVertexMap("person:12:3");
        assertEquals("person", parsed.get(T.label.getAccessor()));
        assertEquals("12", parsed.get("community_id"));
        assertEquals("3", parsed.get("member_id"));

        SchemaImpl schema = personSchema("standardVertexId");
        // Mapping needs the schema, because the label "person" must resolve to a vertex label
        // before a typed id can be made.
        VertexIdInternal id = new ElementIdMapper.VertexIdMapper(schema, false).apply("person:12:3");
        // The sub-ids come back typed: the community id as an Integer 12 and the member id as a
        // Long 3, and the array compare checks those types.
        assertArrayEquals(new Object[]{12, 3L}, id.getSubIds());
        assertEquals("{label=person, community_id=12, member_id=3}", ElementIdMapper.toId(schema, id).toString());
        // A list of label, Integer community id and Long member id maps to the same id as the
        // string form.
        assertEquals(id, new ElementIdMapper.VertexIdMapper(schema, false).apply(Arrays.asList("person", 12, 3L)));
        // an unknown label is no vertex id
        assertNull(new ElementIdMapper.VertexIdMapper(schema, false).apply(Arrays.asList("robot", 1, 2L)));
    }

    @Test
    public void malformedEdgeIdIsRefused() {
        try {
            // "{foo}" has no valid relation id inside the braces, so the static parser throws.
            ElementIdMapper.parseRelationMap("{foo}");
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Invalid edge or property id: foo", e.getMessage());
        }
        // The mapper, unlike the static parser, turns the same bad input into null.
        assertNull(new ElementIdMapper.RelationIdMapper(personSchema("malformedEdgeId"), false).apply("{foo}"));
    }

    @Test
    public void heldLockTimesOut() throws Exception {
        ReentrantTransactionLock lock = new ReentrantTransactionLock();
        // The lock is taken on a pool thread, and get() waits until it is held, so the main thread
        // below is not the holder and must wait.
        CompletableFuture.runAsync(() -> lock.lock(Duration.ofSeconds(1))).get();
        assertTrue(lock.inUse());
        long start = System.nanoTime();
        try {
            // The 50 ms wait runs out while the other thread still holds the lock, which raises
            // LockFailedException.
            lock.lock(Duration.ofMillis(50));
            fail();
        } catch (LockFailedException e) {
            // At least 50 ms must have passed, so the lock waited the full timeout before failing
            // rather than failing at once.
            assertTrue(System.nanoTime() - start >= Duration.ofMillis(50).toNanos());
        }
    }

    @Test
    public void badLimitIsRefused() {
        try {
            // The message shows the first argument is the maximum (30) and the second the current
            // limit (0); a current limit of 0 is refused in the constructor, before getNewIterator
            // is ever called.
            new LimitAdjustingIterator<Object>(30, 0) {
                @Override
                public Iterator<Object> getNewIterator(int limit) {
                    return null;
                }
            };
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Invalid limits: current [0], max [30]", e.getMessage());
        }
    }

    @Test
    public void graphCounterCountsUpAndDown() {
        DseGraphCounter counter = new DseGraphCounter();
        // Counts are kept per graph name: g1 goes 1, 2, then back to 1.
        counter.increment("g1");
        counter.increment("g1");
        counter.decrement("g1");
        // Decrementing g2, which was never incremented, leaves its count at 0, not -1.
        counter.decrement("g2");
        assertEquals(1, counter.count("g1"));
        assertEquals(0, counter.count("g2"));
        counter.decrement("g1");
        // Once g1 falls to 0 no names remain, so a name whose count is 0 is not listed, and g2 was
        // never kept.
        assertTrue(counter.getKeyspaceNames().isEmpty());
    }
}
