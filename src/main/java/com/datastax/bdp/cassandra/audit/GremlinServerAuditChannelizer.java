package com.datastax.bdp.cassandra.audit;

import io.netty.channel.ChannelPipeline;

import org.apache.tinkerpop.gremlin.server.channel.WebSocketChannelizer;

/**
 * Gremlin Server's websocket channel with the audit steps: requests are audited after authentication
 * (so SASL credentials never reach the log) and responses on their way out, before they are encoded.
 * Named as the channelizer in the gremlin_server settings.
 */
public class GremlinServerAuditChannelizer extends WebSocketChannelizer
{
    private static final GremlinServerAuditLogRequestHandler requestHandler = new GremlinServerAuditLogRequestHandler();
    private static final GremlinServerAuditLogResponseHandler responseHandler = new GremlinServerAuditLogResponseHandler();

    @Override
    public void finalize(ChannelPipeline pipeline)
    {
        super.finalize(pipeline);
        pipeline.addBefore(PIPELINE_OP_SELECTOR, "audit-request", requestHandler);
        pipeline.addAfter("response-frame-encoder", "audit-response", responseHandler);
    }
}
