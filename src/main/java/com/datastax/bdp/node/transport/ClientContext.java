package com.datastax.bdp.node.transport;

import io.netty.channel.Channel;

import java.util.concurrent.atomic.AtomicLong;

/** The sender's side of one request: its id, and what is done with the answer or the failure. */
public abstract class ClientContext<A> {
    private static final AtomicLong ids = new AtomicLong();

    public final long id = ids.incrementAndGet();

    public abstract void onResponse(A response);

    /** @param channel the connection that failed, null when there is none */
    public abstract void onError(Channel channel, Throwable e);
}
