/*
 * Checks how option values resolve through SystemContext, GraphContext and TransactionContext:
 * each layer's value overrides the one below it, and an option's default is used when no layer
 * sets it. The tests also cover a refused value of the wrong form, a refused second registration
 * of a state type under the same name, and the strictly increasing instants of
 * TimeProvider.unique. The system and graph contexts are instance fields, so each test gets new
 * ones.
 */
package com.datastax.bdp.gcore.context;

import com.datastax.bdp.gcore.events.StateType;
import com.datastax.bdp.gcore.time.TimeProvider;
import com.datastax.bdp.graph.config.ConfigurationDefinitions;
import com.datastax.dse.byos.shade.com.google.common.collect.ImmutableMap;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;

import static com.datastax.bdp.graph.config.ConfigurationDefinitions.*;
import static org.junit.Assert.*;

public class ContextTest {
    /**
     * System settings are keyed by their yaml names with yaml value forms, while the graph's are
     * keyed by option constants.
     */
    private final SystemContext system = new SystemContext(new TimeProvider(),
            ImmutableMap.of("max_query_queue", 7, "tx_vertex_cache_size", 50, "graph_msg_timeout", "PT2S"));
    private final GraphContext graph = new GraphContext(system, "g",
            ImmutableMap.of(MAX_QUERY_QUEUE, 8));

    @Test
    public void transactionSettingsOverrideTheGraphsWhichOverrideTheSystems() {
        TransactionContext tx = graph.openTransactionContext("default",
                ImmutableMap.of(TX_READ_ONLY, true), null);
        assertTrue(tx.get(TX_READ_ONLY));
        // The transaction's override stays out of its graph, which reports false for the option.
        assertFalse(graph.get(TX_READ_ONLY));
        // set on the graph, on the system (yaml forms: a number for a Long, text for a Duration), nowhere
        assertEquals(8, (int) tx.get(MAX_QUERY_QUEUE));
        assertEquals(50L, (long) tx.get(TX_VERTEX_CACHE_SIZE));
        assertEquals(Duration.ofSeconds(2), tx.get(GRAPH_MSG_TIMEOUT));
        assertEquals(ConfigurationDefinitions.TX_WRITE_CONSISTENCY.getDefaultValue(), tx.get(TX_WRITE_CONSISTENCY));
        // a ClassContext answers as the context it was bound from
        assertEquals(8, (int) graph.bind(ContextTest.class).get(MAX_QUERY_QUEUE));
        assertEquals("default", tx.getTransactionIdentifier().getGroupName());
    }

    @Test
    public void anOptionWithoutValueOrDefaultIsAbsent() {
        // has is false for an option with neither a value nor a default, and get then returns
        // null; TX_READ_ONLY has a default, so it counts as present.
        assertFalse(graph.has(MAX_QUERY_THREADS));
        assertNull(graph.get(TX_TIMESTAMP));
        assertTrue(graph.has(TX_READ_ONLY));
        GraphContext set = new GraphContext(system, "h", ImmutableMap.of(MAX_QUERY_THREADS, 3));
        assertTrue(set.has(MAX_QUERY_THREADS));
    }

    @Test
    public void aValueOfTheWrongFormIsRefused() {
        try {
            new GraphContext(system, "h", Collections.singletonMap(GRAPH_MSG_TIMEOUT, "soon")).get(GRAPH_MSG_TIMEOUT);
            fail();
        } catch (IllegalArgumentException expected) {
            // The message names the option by its yaml key and the type the option needs.
            assertEquals("Option graph_msg_timeout takes a Duration, not 'soon'", expected.getMessage());
        }
    }

    @Test
    public void registeringTheSameStateTwiceIsRefused() {
        StateType<Long, Object> hits = new StateType<>("hits", "cache hits", Long.class, Object.class);
        system.register(hits, () -> 1L);
        // The same type under an extra name is accepted; only a repeat of the unnamed registration
        // is refused.
        system.register(hits, () -> 1L, "another cache");
        try {
            // through a class's view of the same context
            system.bind(ContextTest.class).register(hits, () -> 2L);
            fail();
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("already registered"));
        }
        // a closed transaction forgets what it registered
        TransactionContext tx = graph.openTransactionContext("default", Collections.emptyMap(), null);
        tx.register(hits, () -> 3L);
        tx.close();
        // This succeeds only because close dropped the transaction's first registration.
        tx.register(hits, () -> 3L);
    }

    @Test
    public void uniqueInstantsStrictlyIncrease() {
        TimeProvider clock = new TimeProvider();
        long previous = clock.unique().toEpochMilli();
        // Each pass uses a new TimeProvider, so the strict increase holds across instances and not
        // only within one.
        for (int i = 0; i < 1000; i++) {
            long next = new TimeProvider().unique().toEpochMilli();
            assertTrue(next > previous);
            previous = next;
        }
    }
}
