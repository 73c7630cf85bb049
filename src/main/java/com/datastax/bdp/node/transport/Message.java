package com.datastax.bdp.node.transport;

/** A node-to-node message: the id of its conversation, its type and its body. */
public class Message<T> {
    private final long id;
    private final MessageType type;
    private final T body;

    public Message(long id, MessageType type, T body) {
        this.id = id;
        this.type = type;
        this.body = body;
    }

    public long getId() {
        return id;
    }

    public MessageType getType() {
        return type;
    }

    public T getBody() {
        return body;
    }
}
