package com.datastax.bdp.graph.plugin;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import org.apache.tinkerpop.gremlin.driver.message.RequestMessage;

/**
 * A Gremlin Server pipeline step that sees each decoded {@link RequestMessage}; anything else is
 * passed on untouched. It keeps no state of its own.
 */
public abstract class AbstractRequestMessageHandler extends ChannelInboundHandlerAdapter
{
    /** Reported for a channel without a remote address. */
    public static final String UNKNOWN_SOURCE = "/0.0.0.0";

    /**
     * Handles one request; it must pass the message on (ctx.fireChannelRead) for the request to run.
     */
    public abstract void handleRequestMessage(ChannelHandlerContext ctx, RequestMessage requestMessage) throws Exception;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception
    {
        if (msg instanceof RequestMessage)
            handleRequestMessage(ctx, (RequestMessage) msg);
        else
            ctx.fireChannelRead(msg);
    }

    /**
     * The request's user. Gremlin Server keeps no user with the request or its channel, so this is
     * always the given default.
     */
    protected static String getUser(RequestMessage requestMessage, String defaultUser)
    {
        return defaultUser;
    }

    protected static String getEventSource(Channel channel)
    {
        return null == channel.remoteAddress() ? UNKNOWN_SOURCE : channel.remoteAddress().toString();
    }
}
