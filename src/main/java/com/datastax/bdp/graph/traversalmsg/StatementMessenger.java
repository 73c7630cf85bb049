/*
 * Sends one CQL read to nodes covering a keyspace's token ranges, has each run it on its own data,
 * and merges the returned rows into one collection. The constructor builds a single conversation
 * from the two message types, the statement and result serializers, the handler that runs a
 * received statement on the local data store, and the function that turns a result into rows. It
 * then registers that conversation with the internode client, so every constructed instance can
 * both answer and send. sendBroadcast reuses the same conversation for the outgoing side and
 * converts the answers only after all of them have arrived.
 */
package com.datastax.bdp.graph.traversalmsg;

import com.datastax.bdp.gcore.datastore.CassandraRow;
import com.datastax.bdp.gcore.datastore.CqlStatement;
import com.datastax.bdp.gcore.datastore.DataStore;
import com.datastax.bdp.gcore.datastore.Row;
import com.datastax.bdp.gcore.netmsg.AnnotatedFuture;
import com.datastax.bdp.gcore.netmsg.BasicMessenger;
import com.datastax.bdp.gcore.netmsg.ConversationType;
import com.datastax.bdp.node.transport.MessageBodySerializer;
import com.datastax.bdp.node.transport.MessageType;
import com.datastax.bdp.node.transport.internode.InternodeClient;
import com.datastax.dse.byos.shade.javax.inject.Inject;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.apache.cassandra.cql3.ResultSet;
import org.apache.cassandra.cql3.UntypedResultSet;
import org.apache.cassandra.dht.Range;
import org.apache.cassandra.dht.Token;
import org.apache.cassandra.io.util.DataInputPlus;
import org.apache.cassandra.io.util.DataOutputPlus;
import org.apache.cassandra.transport.ProtocolVersion;
import org.apache.cassandra.transport.messages.ResultMessage;
import org.apache.cassandra.utils.ByteBufferUtil;

/**
 * Runs a CQL read on nodes that together hold every token range of a keyspace, each node on its own
 * data, and gathers their rows.
 */
public class StatementMessenger {
    static final MessageType STATEMENT = new MessageType("graph-statement");
    static final MessageType ROWS = new MessageType("graph-statement-rows");

    private final BasicMessenger messenger;
    private final ConversationType<CqlStatement, ResultSet, Row> conversation;

    @Inject
    public StatementMessenger(BasicMessenger messenger, InternodeClient client, DataStore dataStore) {
        this.messenger = messenger;
        // Only statements that return rows can be sent: the handler casts the local result to
        // ResultMessage.Rows, so any other kind of result throws a ClassCastException on the
        // answering node.
        this.conversation = new ConversationType<>(
                STATEMENT, new StatementSerializer(), ROWS, new ResultSetSerializer(),
                (from, statement) -> ((ResultMessage.Rows) dataStore.execute(CqlStatement.Options.resultMessage().executeInternal(), statement)).result,
                StatementMessenger::rows);
        client.register(conversation);
    }

    /** @return the rows of all the nodes, once every one has answered */
    public Future<Collection<Row>> sendBroadcast(String keyspace, CqlStatement statement) {
        // Every node gets the same statement, since the lambda ignores the ranges it is given.
        List<AnnotatedFuture<Range<Token>, ResultSet>> answers = messenger.sendBroadcast(keyspace, conversation, ranges -> statement);
        // allOf completes only after every answer has, so the join calls below never block. If any
        // answer fails, the returned future fails too and no rows are gathered; otherwise rows are
        // appended in the order of the answers list.
        return CompletableFuture.allOf(answers.toArray(new CompletableFuture<?>[0])).thenApply(done -> {
            List<Row> rows = new ArrayList<>();
            for (AnnotatedFuture<Range<Token>, ResultSet> answer : answers)
                rows.addAll(rows(answer.join()));
            return rows;
        });
    }

    /**
     * Reads the native ResultSet through UntypedResultSet and wraps each row as a CassandraRow; an
     * empty result gives an empty list.
     */
    private static Collection<Row> rows(ResultSet answer) {
        List<Row> rows = new ArrayList<>();
        for (UntypedResultSet.Row row : UntypedResultSet.create(answer))
            rows.add(new CassandraRow(row));
        return rows;
    }

    /** The statement's text and its bindings, serialized as the statement binds them. */
    private static class StatementSerializer implements MessageBodySerializer<CqlStatement> {
        @Override
        public void serialize(CqlStatement statement, DataOutputPlus out) throws IOException {
            // writeUTF limits the text to 65535 bytes of modified UTF-8, and a longer statement
            // throws.
            out.writeUTF(statement.statement());
            out.writeInt(statement.bindings().size());
            for (Object binding : statement.bindings()) {
                ByteBuffer value = CqlStatement.serializeBinding(binding);
                // A presence flag precedes each value so that null bindings survive the trip; for
                // example, bindings ("a", null) become the count 2, then true with the first
                // value's vint length and bytes, then false.
                out.writeBoolean(value != null);
                if (value != null)
                    ByteBufferUtil.writeWithVIntLength(value, out);
            }
        }

        @Override
        public CqlStatement deserialize(DataInputPlus in) throws IOException {
            String text = in.readUTF();
            Object[] bindings = new Object[in.readInt()];
            // Bindings come back as the serialized ByteBuffers rather than their original Java
            // objects, so the rebuilt CqlStatement holds already-encoded values.
            for (int i = 0; i < bindings.length; i++)
                bindings[i] = in.readBoolean() ? ByteBufferUtil.readWithVIntLength(in) : null;
            return CqlStatement.of(text, bindings);
        }
    }

    /** A result in the native protocol's form. */
    private static class ResultSetSerializer implements MessageBodySerializer<ResultSet> {
        @Override
        public void serialize(ResultSet result, DataOutputPlus out) throws IOException {
            // Unpooled.buffer is heap-backed, so array() below is available, and sizing it by
            // encodedSize means it never has to grow; only the readable slice is written, after
            // its length.
            ByteBuf buffer = Unpooled.buffer(ResultSet.codec.encodedSize(result, ProtocolVersion.CURRENT));
            ResultSet.codec.encode(result, buffer, ProtocolVersion.CURRENT);
            out.writeInt(buffer.readableBytes());
            out.write(buffer.array(), buffer.arrayOffset() + buffer.readerIndex(), buffer.readableBytes());
        }

        @Override
        public ResultSet deserialize(DataInputPlus in) throws IOException {
            // Mirrors serialize by reading the int length and then exactly that many bytes; both
            // ends use ProtocolVersion.CURRENT, so they must agree on it.
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            return ResultSet.codec.decode(Unpooled.wrappedBuffer(bytes), ProtocolVersion.CURRENT);
        }
    }
}
