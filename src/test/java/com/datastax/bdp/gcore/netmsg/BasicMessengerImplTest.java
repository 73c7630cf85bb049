/*
 * Tests a messenger that sends integer-list requests through the internode client to processors on
 * a one-node cluster and returns the answers as futures. Setup starts the node and opens graph
 * "m1" so the counter used for routing knows it. It then registers two conversations: one that
 * sums its request, and one that blocks on a latch that only teardown releases. Finally it builds
 * the messenger with graph_msg_timeout set to 1000. The tests send targeted and broadcast
 * requests, wait for a request that never gets an answer, and sort endpoints by their logged
 * response times.
 */
package com.datastax.bdp.gcore.netmsg;

import com.datastax.bdp.dht.endpoint.Endpoint;
import com.datastax.bdp.gcore.context.SystemContext;
import com.datastax.bdp.gcore.time.TimeProvider;
import com.datastax.bdp.graph.impl.DseGraphCounter;
import com.datastax.bdp.graph.impl.DseGraphFactoryImpl;
import com.datastax.bdp.node.transport.MessageBodySerializer;
import com.datastax.bdp.node.transport.MessageType;
import com.datastax.bdp.node.transport.ServerProcessor;
import com.datastax.bdp.node.transport.internode.InternodeClient;
import com.datastax.bdp.server.TestNode;
import com.datastax.dse.byos.shade.com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cassandra.config.DatabaseDescriptor;
import org.apache.cassandra.dht.Range;
import org.apache.cassandra.dht.Token;
import org.apache.cassandra.io.util.DataInputPlus;
import org.apache.cassandra.io.util.DataOutputPlus;
import org.apache.cassandra.service.StorageService;
import org.apache.cassandra.utils.ByteBufferUtil;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** Requests through the messenger to the processors of the one-node cluster (graph "m1", opened on the node). */
public class BasicMessengerImplTest {
    /**
     * Writes a length-prefixed list: the count, then each int. For example, [1, 2, 3] is written
     * as 3, 1, 2, 3, and an empty list is just the count 0.
     */
    private static final MessageBodySerializer<List<Integer>> INTS = new MessageBodySerializer<List<Integer>>() {
        public void serialize(List<Integer> body, DataOutputPlus out) throws IOException {
            out.writeInt(body.size());
            for (int i : body)
                out.writeInt(i);
        }

        public List<Integer> deserialize(DataInputPlus in) throws IOException {
            List<Integer> body = new ArrayList<>();
            // Reads the count and then that many ints, so a count of zero or less gives an empty
            // list.
            for (int n = in.readInt(); n > 0; n--)
                body.add(in.readInt());
            return body;
        }
    };
    /**
     * Counts how often the sum processor runs. The broadcast test also runs that processor, and
     * JUnit does not fix the order of tests, so the targeted test resets the counter before it
     * checks it.
     */
    private static final AtomicInteger calls = new AtomicInteger();
    /**
     * Counted down only in teardown, so until then the silent processor blocks forever.
     */
    private static final CountDownLatch never = new CountDownLatch(1);
    private static BasicMessengerImpl messenger;

    private static ConversationType<List<Integer>, List<Integer>, Integer> conversation(String name, ServerProcessor<List<Integer>, List<Integer>> processor) {
        // Answers use the message type name + "-answer", for example "sum-answer". Both directions
        // use the length-prefixed list serializer, and a -> a is passed as the last argument.
        return new ConversationType<>(new MessageType(name), INTS, new MessageType(name + "-answer"), INTS, processor, a -> a);
    }

    /**
     * Sums the request into a one-element answer, so [1, 2, 3] gives [6].
     */
    private static final ConversationType<List<Integer>, List<Integer>, Integer> SUM = conversation("sum", (from, query) -> {
        calls.incrementAndGet();
        return Arrays.asList(query.stream().mapToInt(i -> i).sum());
    });
    private static final ConversationType<List<Integer>, List<Integer>, Integer> SILENT = conversation("silent", (from, query) -> {
        // Blocks until teardown, so no answer arrives within the timeout. Once the latch is
        // released, the processor echoes the request back.
        never.await();
        return query;
    });

    @BeforeClass
    public static void start() {
        TestNode.start();
        // opening the graph counts it in the node's counter, over which the messenger routes
        DseGraphFactoryImpl.getFactory().open("m1");
        // Both conversations are registered on the client before the messenger is built over it.
        InternodeClient client = new InternodeClient();
        client.register(SUM);
        client.register(SILENT);
        // The timeout setting of 1000 is what ends the wait in the silent-processor test.
        messenger = new BasicMessengerImpl(client, TestNode.getInstance(DseGraphCounter.class),
                new SystemContext(new TimeProvider(), ImmutableMap.of("graph_msg_timeout", 1000)));
    }

    @AfterClass
    public static void close() {
        // Releases the blocked silent processor before the messenger is closed.
        never.countDown();
        messenger.close();
    }

    private static Token token(Integer segment) {
        // Maps a segment number to the partitioner's token for its bytes; this is the key function
        // for targeted sends.
        return DatabaseDescriptor.getPartitioner().getToken(ByteBufferUtil.bytes(segment));
    }

    @Test
    public void targetedSegmentsReachTheirNodeInOneRequest() throws Exception {
        calls.set(0);
        // On one node, the tokens of segments 1, 2 and 3 all belong to the same node. They are
        // grouped into one request whose body ArrayList::new builds from the segments, so the
        // result is one future, answer [6] and exactly one processor call.
        List<AnnotatedFuture<Integer, List<Integer>>> futures = messenger.sendTargeted("m1", SUM, Arrays.asList(1, 2, 3), BasicMessengerImplTest::token, ArrayList::new);
        assertEquals(1, futures.size());
        assertEquals(Arrays.asList(6), futures.get(0).get());
        assertEquals(1, calls.get());
    }

    @Test
    public void aBroadcastCoversTheLocalRanges() throws Exception {
        List<Range<Token>> sent = new ArrayList<>();
        // The body function gets the ranges sent to a node and returns that node's request. Here
        // it records the ranges and sends only their count, which the single answer echoes back as
        // the sum.
        List<AnnotatedFuture<Range<Token>, List<Integer>>> futures = messenger.sendBroadcast("m1", SUM, ranges -> {
            sent.addAll(ranges);
            return Arrays.asList(ranges.size());
        });
        assertEquals(1, futures.size());
        // The recorded ranges, compared as sets, must be exactly the node's local ranges for "m1".
        assertEquals(new HashSet<>(StorageService.instance.getLocalRanges("m1")), new HashSet<>(sent));
        assertEquals(Arrays.asList(sent.size()), futures.get(0).get());
    }

    @Test
    public void aProcessorThatNeverAnswersTimesOut() throws Exception {
        // The silent processor never answers, so the future fails with an ExecutionException whose
        // cause is a TimeoutException.
        AnnotatedFuture<Integer, List<Integer>> future = messenger.sendTargeted("m1", SILENT, Arrays.asList(1), BasicMessengerImplTest::token, ArrayList::new).get(0);
        try {
            future.get();
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof TimeoutException);
        }
    }

    @Test
    public void endpointsSortByRecentResponseTimeAndThoseWithoutRecentOnesLast() throws Exception {
        Map<Endpoint, EndpointPerformanceLog> logs = new HashMap<>();
        // Three endpoints, each with one logged response: slow took 10 ms now, stale took 1 ms
        // sixty seconds ago, and fast took 5 ms now.
        Endpoint slow = endpoint(logs, 2, 10, Instant.now());
        Endpoint stale = endpoint(logs, 3, 1, Instant.now().minusSeconds(60));
        Endpoint fast = endpoint(logs, 4, 5, Instant.now());
        List<Endpoint> endpoints = new ArrayList<>(Arrays.asList(slow, stale, fast));
        endpoints.sort(new ResponseTimeEndpointComparator(logs));
        // Recent endpoints are ordered by time, 5 ms before 10 ms. The stale endpoint sorts last
        // even though 1 ms is the lowest time, because its only sample is sixty seconds old.
        assertEquals(Arrays.asList(fast, slow, stale), endpoints);
    }

    private static Endpoint endpoint(Map<Endpoint, EndpointPerformanceLog> logs, int host, int millis, Instant at) throws Exception {
        // Each endpoint gets its own loopback address, 127.0.0.host, and an empty list, plus its
        // own performance log in the given map.
        Endpoint endpoint = new Endpoint(InetAddress.getByName("127.0.0." + host), Collections.emptyList());
        logs.put(endpoint, new EndpointPerformanceLog(endpoint));
        logs.get(endpoint).addResponseTime(Duration.ofMillis(millis), at);
        return endpoint;
    }
}
