package com.datastax.bdp.node.transport;

import java.io.IOException;

import org.apache.cassandra.io.util.DataInputPlus;
import org.apache.cassandra.io.util.DataOutputPlus;

/** Writes and reads the body of one type of message. */
public interface MessageBodySerializer<T> {

    void serialize(T body, DataOutputPlus out) throws IOException;

    T deserialize(DataInputPlus in) throws IOException;
}
