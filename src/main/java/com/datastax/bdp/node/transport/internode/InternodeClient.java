package com.datastax.bdp.node.transport.internode;

import com.datastax.bdp.gcore.netmsg.ConversationType;
import com.datastax.bdp.node.transport.ClientContext;
import com.datastax.bdp.node.transport.Message;
import com.datastax.bdp.node.transport.MessageBodySerializer;
import com.datastax.bdp.node.transport.MessageType;
import com.datastax.dse.byos.shade.com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cassandra.io.util.DataInputBuffer;
import org.apache.cassandra.io.util.DataOutputBuffer;
import org.apache.cassandra.utils.FBUtilities;

/**
 * Sends node-to-node messages to the processor registered for their type. This node is reached in
 * process: the query and the answer go through their serializers, and the processor runs on this
 * client's threads. There is no connection to other nodes: a message to another address fails.
 */
public class InternodeClient {
    private final ConcurrentMap<MessageType, ConversationType<?, ?, ?>> conversations =
            new ConcurrentHashMap<>();
    private final ExecutorService executor =
            Executors.newCachedThreadPool(
                    new ThreadFactoryBuilder().setNameFormat("internode-%d").setDaemon(true).build());

    /** Registers the processor of the conversation for its query type. */
    public void register(ConversationType<?, ?, ?> conversationType) {
        conversations.put(conversationType.getQueryType(), conversationType);
    }

    /**
     * Hands the message to the processor of its type and then the answer to the context, or the
     * failure to its onError; returns at once.
     */
    public <A> void sendAsync(InetAddress address, ClientContext<A> context, Message<?> message) {
        executor.execute(
                () -> {
                    try {
                        context.onResponse(answer(address, message));
                    } catch (Throwable e) {
                        context.onError(null, e);
                    }
                });
    }

    private <Q, A> A answer(InetAddress address, Message<?> message) throws Exception {
        if (!FBUtilities.getBroadcastAddress().equals(address))
            throw new IOException("No internode connection to " + address);
        @SuppressWarnings("unchecked")
        ConversationType<Q, A, ?> conversation =
                (ConversationType<Q, A, ?>) conversations.get(message.getType());
        if (conversation == null)
            throw new IllegalStateException("No processor for messages of type " + message.getType());
        @SuppressWarnings("unchecked")
        Q query = roundTrip(conversation.getQuerySerializer(), (Q) message.getBody());
        A answer = conversation.getServerProcessor().process(FBUtilities.getBroadcastAddress(), query);
        return roundTrip(conversation.getAnswerSerializer(), answer);
    }

    /** The body as the receiving side reads it. */
    private static <T> T roundTrip(MessageBodySerializer<T> serializer, T body) throws IOException {
        try (DataOutputBuffer out = new DataOutputBuffer()) {
            serializer.serialize(body, out);
            return serializer.deserialize(new DataInputBuffer(out.toByteArray()));
        }
    }
}
