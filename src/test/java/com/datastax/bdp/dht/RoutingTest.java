/*
 * Checks two node-level paths. One is SetCoverFinder, which picks endpoints so that each token
 * range is served once. The other is InternodeClient, which reports a failed send through the
 * onError of the ClientContext. The first test builds a replica map for four adjacent ranges by
 * hand; the second starts the test node and sends an echo message to a second loopback address.
 */
package com.datastax.bdp.dht;

import com.datastax.bdp.dht.endpoint.Endpoint;
import com.datastax.bdp.gcore.netmsg.ConversationType;
import com.datastax.bdp.node.transport.ClientContext;
import com.datastax.bdp.node.transport.Message;
import com.datastax.bdp.node.transport.MessageType;
import com.datastax.bdp.node.transport.internode.InternodeClient;
import com.datastax.bdp.server.TestNode;

import io.netty.channel.Channel;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.apache.cassandra.dht.Murmur3Partitioner.LongToken;
import org.apache.cassandra.dht.Range;
import org.apache.cassandra.dht.Token;
import org.junit.Test;

import static org.junit.Assert.*;

/** The cover of a routing plan, and the node transport's answer for a node it can't reach. */
public class RoutingTest {
    /**
     * Builds Murmur3 tokens from longs; a Range is open on the left and closed on the right, so
     * the four ranges tile the span without overlap.
     */
    private static Range<Token> range(long left, long right) {
        return new Range<>(new LongToken(left), new LongToken(right));
    }

    @Test
    public void theCoverTakesFewEndpointsEachRangeOnce() throws Exception {
        InetAddress a = InetAddress.getByName("127.0.0.11"), b = InetAddress.getByName("127.0.0.12"), c = InetAddress.getByName("127.0.0.13");
        Map<Range<Token>, List<InetAddress>> replicas = new HashMap<>();
        replicas.put(range(0, 10), Arrays.asList(a, c));
        replicas.put(range(10, 20), Arrays.asList(a, b));
        replicas.put(range(20, 30), Arrays.asList(b, c));
        replicas.put(range(30, 40), Arrays.asList(b));
        // b serves three ranges; then a and c serve the one left (0, 10] equally, and the comparator picks c
        Comparator<Endpoint> cFirst = Comparator.comparing(e -> !e.getAddress().equals(c));
        Map<InetAddress, Endpoint> plan = new HashMap<>();
        for (Endpoint e : SetCoverFinder.find(replicas, cFirst).getEndpoints())
            plan.put(e.getAddress(), e);
        assertEquals(new HashSet<>(Arrays.asList(b, c)), plan.keySet());
        // b keeps all three of its ranges, and c gets only the one range that was left.
        assertEquals(new HashSet<>(Arrays.asList(range(10, 20), range(20, 30), range(30, 40))), new HashSet<>(plan.get(b).getProvidedTokenRanges()));
        assertEquals(Collections.singletonList(range(0, 10)), new ArrayList<>(plan.get(c).getProvidedTokenRanges()));
    }

    @Test
    public void aMessageToAnotherNodeFailsThroughItsContext() throws Exception {
        TestNode.start();
        InternodeClient client = new InternodeClient();
        MessageType type = new MessageType("echo");
        // The handler lambda returns the query unchanged, which makes the conversation an echo.
        client.register(new ConversationType<String, String, String>(type, null, null, null, (from, query) -> query, Collections::singleton));
        CompletableFuture<String> answer = new CompletableFuture<>();
        // The context turns both callbacks into the outcome of one future, so the test can wait on
        // whichever comes.
        ClientContext<String> context = new ClientContext<String>() {
            public void onResponse(String response) {
                answer.complete(response);
            }

            public void onError(Channel channel, Throwable e) {
                answer.completeExceptionally(e);
            }
        };
        client.sendAsync(InetAddress.getByName("127.0.0.2"), context, new Message<>(context.id, type, "hello"));
        try {
            answer.get();
            fail();
        } catch (ExecutionException e) {
            // get wraps the error given to onError in an ExecutionException, and its cause must be
            // an IOException for the unreachable node.
            assertTrue(e.getCause() instanceof IOException);
        }
    }
}
