/*
 * Netty inbound handler that, when audit logging is enabled, records each incoming Gremlin request
 * as a graph traversal event and then passes the message on unchanged. The event's user and source
 * come from helpers given the message (with UNKNOWN_USER) and the channel, and the message's
 * string form becomes the operation.
 */
package com.datastax.bdp.cassandra.audit;

import com.datastax.bdp.graph.plugin.AbstractRequestMessageHandler;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;

import org.apache.tinkerpop.gremlin.driver.message.RequestMessage;

/**
 * Sharable is valid because the handler keeps no per-channel state, only the static audit logger,
 * so one instance can sit in many pipelines.
 */
@ChannelHandler.Sharable
public class GremlinServerAuditLogRequestHandler extends AbstractRequestMessageHandler
{
    private static final AuditLogger audit = AuditLogger.getInstance();
    public static final String UNKNOWN_USER = "unknown";

    @Override
    public void handleRequestMessage(ChannelHandlerContext ctx, RequestMessage requestMessage) throws Exception
    {
        if (audit.isEnabled())
            logRequest(audit, requestMessage, ctx);

        // Forwarding happens whether or not auditing is on, so the request always reaches later
        // handlers.
        ctx.fireChannelRead(requestMessage);
    }

    static void logRequest(AuditLogger auditLogger, RequestMessage msg, ChannelHandlerContext ctx)
    {
        auditLogger.recordEvent(getEventBuilder(msg, ctx)
                .operation(msg.toString())
                .build());
    }

    private static AuditableEvent.Builder getEventBuilder(RequestMessage msg, ChannelHandlerContext ctx)
    {
        return new AuditableEvent.Builder(AuditableEventType.GRAPH_TINKERPOP_TRAVERSAL,
                                          getUser(msg, UNKNOWN_USER),
                                          getEventSource(ctx.channel()));
    }
}
