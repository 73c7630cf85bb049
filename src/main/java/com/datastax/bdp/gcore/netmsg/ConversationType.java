package com.datastax.bdp.gcore.netmsg;

import com.datastax.bdp.node.transport.MessageBodySerializer;
import com.datastax.bdp.node.transport.MessageType;
import com.datastax.bdp.node.transport.ServerProcessor;

import java.util.Collection;
import java.util.function.Function;

/**
 * Artefact that describes what should be used as query and answer types, the serializer and
 * deserializers to use, and the process sides of the conversation
 *
 * @param <Q> the type of the query.
 * @param <A> the type of the answer as received by the client.
 * @param <R> the type of the records that the answer contains.
 */
public class ConversationType<Q, A, R> {

    /**
     * The messenger tags every outgoing message with this type.
     */
    private final MessageType queryType;
    private final MessageBodySerializer<Q> querySerializer;
    private final MessageType answerType;
    private final MessageBodySerializer<A> answerSerializer;
    private final ServerProcessor<Q, A> serverProcessor;
    /**
     * Turns one answer from a server into the individual records it holds.
     */
    private final Function<A, Collection<R>> resultBuilder;

    /**
     * Arguments are stored without checks; a null is kept as given.
     */
    public ConversationType(
            MessageType queryType,
            MessageBodySerializer<Q> querySerializer,
            MessageType answerType,
            MessageBodySerializer<A> answerSerializer,
            ServerProcessor<Q, A> serverProcessor,
            Function<A, Collection<R>> resultBuilder) {
        this.queryType = queryType;
        this.querySerializer = querySerializer;
        this.answerType = answerType;
        this.answerSerializer = answerSerializer;
        this.serverProcessor = serverProcessor;
        this.resultBuilder = resultBuilder;
    }

    public MessageType getQueryType() {
        return queryType;
    }

    public MessageBodySerializer<Q> getQuerySerializer() {
        return querySerializer;
    }

    public MessageType getAnswerType() {
        return answerType;
    }

    public MessageBodySerializer<A> getAnswerSerializer() {
        return answerSerializer;
    }

    public ServerProcessor<Q, A> getServerProcessor() {
        return serverProcessor;
    }

    public Function<A, Collection<R>> getResultBuilder() {
        return resultBuilder;
    }
}
