/*
 * Netty outbound handler that audits failed Gremlin responses as they are written. When auditing
 * is enabled, write passes each outgoing object to logResponse, which ignores anything that is not
 * a ResponseMessage and any response with a success status. FORBIDDEN and UNAUTHORIZED become
 * LOGIN_ERROR events, and every other failure becomes a REQUEST_FAILURE event. Events carry the
 * channel's remote address, or a fixed placeholder when it has none, and always an unknown user.
 * The object is written onward in every case.
 */
package com.datastax.bdp.cassandra.audit;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.tinkerpop.gremlin.driver.message.ResponseMessage;
import org.apache.tinkerpop.gremlin.driver.message.ResponseStatusCode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChannelHandler.Sharable
public class GremlinServerAuditLogResponseHandler extends ChannelOutboundHandlerAdapter {
    private static final Logger logger = LoggerFactory.getLogger(GremlinServerAuditLogResponseHandler.class);

    private static final AuditLogger audit = AuditLogger.getInstance();
    public static final String UNKNOWN_USER = "unknown";
    public static final String UNKNOWN_SOURCE;

    static {
        byte[] b = new byte[] { 0, 0, 0, 0 };
        InetAddress addr;
        try
        {
            // getByAddress only rejects arrays of illegal length, and a four-byte array is
            // accepted, so the catch below is not expected to run.
            addr = InetAddress.getByAddress(b);
        }
        catch (UnknownHostException e)
        {
            logger.error("Error creating default InetAddress for unknown event sources", e);
            // Rethrowing aborts class initialisation, so the handler class cannot be used at all
            // if this fails.
            throw new RuntimeException("Unable to initialise constants for audit logging", e);
        }
        // Kept as the address's string form so it can stand in directly for a remote address
        // string.
        UNKNOWN_SOURCE = addr.toString();
    }


    @Override
    public void write(ChannelHandlerContext ctx, Object responseMessage, ChannelPromise promise) throws Exception
    {
        if (audit.isEnabled())
            logResponse(audit, responseMessage, ctx);

        // The original promise is passed along so the writer still learns the outcome of the
        // write.
        ctx.write(responseMessage, promise);
    }

    static void logResponse(AuditLogger auditLogger, Object responseMessage, ChannelHandlerContext ctx)
    {
        if (responseMessage instanceof ResponseMessage)
        {
            ResponseMessage msg = (ResponseMessage) responseMessage;
            if (!msg.getStatus().getCode().isSuccess())
            {
                AuditableEvent eventToRecord;
                // Only these two status codes count as login errors; any other non-success code,
                // such as a server error, is recorded as a request failure.
                if ((msg.getStatus().getCode() == ResponseStatusCode.FORBIDDEN) || (msg.getStatus().getCode() == ResponseStatusCode.UNAUTHORIZED))
                {
                    eventToRecord = getEventBuilder(AuditableEventType.LOGIN_ERROR, msg, ctx)
                                              .operation(msg.toString())
                                              .build();
                }
                else
                {
                    eventToRecord = getEventBuilder(AuditableEventType.REQUEST_FAILURE, msg, ctx)
                            .operation(msg.toString())
                            .build();
                }
                auditLogger.recordEvent(eventToRecord);
            }
        }
    }

    private static AuditableEvent.Builder getEventBuilder(AuditableEventType type, ResponseMessage msg, ChannelHandlerContext ctx)
    {
        return new AuditableEvent.Builder(type,
                                          getUser(msg),
                                          getEventSource(ctx.channel()));
    }

    private static String getEventSource(Channel channel)
    {
        // The null check comes first so toString is never called on a missing remote address.
        return null == channel.remoteAddress() ? UNKNOWN_SOURCE : channel.remoteAddress().toString();
    }

    private static String getUser(ResponseMessage responseMessage)
    {
        // The response carries no user, so it is always reported as unknown
        return UNKNOWN_USER;
    }
}
