package com.datastax.bdp.node.transport;

import java.net.InetAddress;

/** Answers the queries of one message type on the node that receives them. */
public interface ServerProcessor<Q, A> {

    A process(InetAddress from, Q query) throws Exception;
}
