package com.datastax.bdp.node.transport;

/** The type of a node-to-node message: the key under which its processor is registered. */
public final class MessageType {
    private final String name;

    public MessageType(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MessageType && name.equals(((MessageType) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
