package com.datastax.bdp.gcore.netmsg;

import java.util.Collection;
import java.util.function.Function;

import org.apache.cassandra.dht.Range;
import org.apache.cassandra.dht.Token;

/**
 * A messenger abstraction that provides automatic retries upon failure, and asynchronous result
 * retrieval through a {@link RetryingResultSet}.
 */
public interface RetryingMessenger extends AutoCloseable {

    /**
     * For each input <code>segment</code>, the supplied <code>segmentToToken</code>'s <code>apply
     * </code> method is used to find the {@link Token} to which the <code>segment</code> should be
     * routed. Segments are then coalesced by the server to which they are routed, and a request is
     * sent with this payload to each of these servers, and the result are assembled in a {@link
     * RetryingResultSet}.
     *
     * @param graphName the DSE Graph name being being processed.
     * @param conversationType the type of conversation in which this query is to be exchanged.
     * @param segments the list of segments for which the results need to be retrieved. This list
     *     will be coalesced by routing, and from this perspective, should be long enough for the
     *     coalescing to be effective. For point queries (think of a vertex id) this could be the
     *     full list of ids to be retrieved by the <code>queryBuilder()</code>.
     * @param segmentToToken the function that used to find the {@link Token} where the segment
     *     would be routed.
     * @param queryBuilder the function that is to be called to build the query for a coalesced list
     *     of segments that share the same routing {@link Endpoint}.
     * @param retryDelayMillis the amount of time (in millis) to wait between retries: this
     *     parameter is provided to reduce the rate of retries when the failure is likely to
     *     persist, such as a GC storm.
     * @param sequential if <code>true</code>, the results are sent back one at a time as soon as
     *     they are available, and the handler will be called one at the time.
     * @param <Q> The query type
     * @param <A> The answer type produced by the server
     * @param <R> The type of the individual results
     * @param <X> The type of the input segments
     * @return a resultSet that may be used to retrieve the result or its future.
     */
    <Q, A, R, X> RetryingResultSet<Q, A, R, X> sendTargeted(
            String graphName,
            ConversationType<Q, A, R> conversationType,
            Iterable<X> segments,
            Function<X, Token> segmentToToken,
            Function<Collection<X>, Q> queryBuilder,
            int retryDelayMillis,
            boolean sequential);

    /** Sends a broadcast message to a set of endpoints covering all token ranges of the graph.
     *
     * <p>Resource-intensive broadcast operations such as vertex ID narrowed traversals should use the targeted query
     * type.
     *
     * @param graphName the graph name being processed.
     * @param cType the type of conversation in which this query is to be exchanged.
     * @param requestBuilder the function that will be used to build the request for each endpoint.
     * @param retryDelayMillis the amount of time (in millis) to wait between retries: this parameter is provided to
     *                         reduce the rate of retries when the failure is likely to persist, such as a GC storm.
     * @param sequential if <code>true</code>, the results are sent back one at a time as soon as they are available, and
     *                   the handler will be called one at the time.
     * @param <Q> The query type
     * @param <A> The answer type produced by the server
     * @param <R> The type of the individual results
     * @return a resultSet that may be used to retrieve the result or its future.
     * */
    <Q, A, R> RetryingResultSet<Q, A, R, Range<Token>> sendBroadcast(
            String graphName,
            ConversationType<Q, A, R> cType,
            Function<Collection<Range<Token>>, Q> requestBuilder,
            int retryDelayMillis,
            boolean sequential);
}
