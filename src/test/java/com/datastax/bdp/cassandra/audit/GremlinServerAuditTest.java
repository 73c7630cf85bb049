/*
 * Checks what Gremlin requests write to the audit logger: a line for each request, an extra line
 * for a failed one, and nothing when the logger is off. A ListAppender is attached once to the
 * audit logger and collects its events. Before each test the appender is emptied and the logger
 * set to INFO. The class hooks run once each: the first connects the client and attaches the
 * appender, and the last closes the client, detaches the appender and switches the logger off.
 */
package com.datastax.bdp.cassandra.audit;

import com.datastax.bdp.server.TestNode;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import org.apache.tinkerpop.gremlin.driver.Client;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import static org.junit.Assert.*;

/** Gremlin requests to the node's Gremlin Server (the settings of conf/dse.yaml) and their audit lines. */
public class GremlinServerAuditTest {
    private static final Logger audit = (Logger) LoggerFactory.getLogger(SLF4JAuditWriter.LOGGER_NAME);
    private static final ListAppender<ILoggingEvent> lines = new ListAppender<>();
    private static Client client;

    @BeforeClass
    public static void startGremlinServer() {
        client = TestNode.gremlin().connect();
        lines.start();
        audit.addAppender(lines);
    }

    @AfterClass
    public static void close() {
        client.close();
        audit.detachAppender(lines);
        audit.setLevel(Level.OFF);
    }

    @Before
    public void clear() {
        lines.list.clear();
        // The level is reset each time because nothingIsWrittenWithAuditOff sets it to OFF, and
        // JUnit fixes no order among tests.
        audit.setLevel(Level.INFO);
    }

    private static List<String> auditLines() {
        return lines.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
    }

    @Test
    public void aRequestIsAuditedAndItsSuccessfulResponseIsNot() throws Exception {
        // The traversal returns the length of the graph's name, so 5 holds for a five-letter name;
        // only the request line is expected, since a successful response writes none.
        assertEquals(5, client.submit("graph.name().length()").one().getInt());
        List<String> written = auditLines();
        assertEquals(written.toString(), 1, written.size());
        assertTrue(written.get(0), written.get(0).contains("|user:unknown|"));
        assertTrue(written.get(0), written.get(0).contains("|category:QUERY|type:GRAPH_TINKERPOP_TRAVERSAL|"));
        assertTrue(written.get(0), written.get(0).contains("graph.name().length()"));
        assertTrue(written.get(0), written.get(0).startsWith("source:/127.0.0.1:"));
    }

    @Test
    public void aFailedRequestWritesAFailureLine() throws Exception {
        try {
            client.submit("1/0").all().get();
            fail();
        } catch (ExecutionException expected) {
        }
        List<String> written = auditLines();
        // Two lines are expected: the request itself, then a failure line that holds the error's
        // message on a single line.
        assertEquals(written.toString(), 2, written.size());
        assertTrue(written.get(1), written.get(1).contains("|category:ERROR|type:REQUEST_FAILURE|"));
        assertTrue(written.get(1), written.get(1).contains("Division by zero"));
        assertFalse(written.get(1), written.get(1).contains("\n"));
    }

    @Test
    public void nothingIsWrittenWithAuditOff() throws Exception {
        audit.setLevel(Level.OFF);
        // exceptionally turns the expected failure into null so get returns; the next request
        // shows the client still works while no line is written.
        client.submit("1/0").all().exceptionally(e -> null).get();
        assertEquals(1, client.submit("1").one().getInt());
        assertEquals(0, lines.list.size());
    }
}
