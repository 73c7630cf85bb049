package com.datastax.bdp.gcore.netmsg;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import org.apache.cassandra.dht.Range;
import org.apache.cassandra.dht.Token;

/**
 * Simple abstraction that hides the mechanics of sending data requests to remote nodes and
 * gathering results into a {@link CompletableFuture}. Compared to {@link RetryingMessenger}, the
 * main difference is that there is no automatic result retrieval and data resending in case of
 * transient server error or network failure. The future are completed with the response from the
 * remote JVM, or completed with a failure, and users of this class are responsible for reacting
 * accordingly to these events. In particular, if a query sent using {@link
 * #sendTargeted(String, ConversationType, Iterable, Function, Function)} fails in any way, the
 * caller needs to resend the query for the particular segments contained in the failed future: see
 * {@link AnnotatedFuture}.
 *
 * <p>This interface only offers basic capabilities, and {@link RetryingMessenger} is typically a
 * more adequate option.
 */
public interface BasicMessenger extends AutoCloseable {

    /**
     * For each input <code>segment</code>, the supplied <code>segmentToToken</code>'s <code>apply
     * </code> method is used to find the {@link Token} to which the <code>segment</code> should be
     * routed. Segments are then coalesced by the server to which they are routed, and a request is
     * sent with this payload to each of these servers. See {@link AnnotatedFuture} to see how to
     * retry the query (for the necessary segments) in case of failure to get the results.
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
     * @param <Q> The query type
     * @param <A> The answer type produced by the server
     * @param <R> The type of the individual results
     * @param <X> The type of the input segments
     * @return a List of {@link AnnotatedFuture}: each of these futures is guaranteed to either
     *     complete with the result, or be closed with an exception.
     */
    <Q, A, R, X> List<AnnotatedFuture<X, A>> sendTargeted(
            String graphName,
            ConversationType<Q, A, R> conversationType,
            Iterable<X> segments,
            Function<X, Token> segmentToToken,
            Function<Collection<X>, Q> queryBuilder);

    /**
     * Sends a broadcast message to a set of endpoints covering all token ranges of the graph.
     *
     * <p>Resource-intensive broadcast operations such as vertex ID narrowed traversals should use
     * the targeted query type.
     *
     * @param graphName the graph name being processed.
     * @param cType the type of conversation in which this query is to be exchanged.
     * @param requestBuilder the function that will be used to build the request for each endpoint
     *     from the token ranges it provides.
     * @param <Q> The query type
     * @param <A> The answer type produced by the server
     * @param <R> The type of the individual results
     * @return a List of {@link AnnotatedFuture}: each of these futures is guaranteed to either
     *     complete with the result, or be closed with an exception.
     */
    <Q, A, R> List<AnnotatedFuture<Range<Token>, A>> sendBroadcast(
            String graphName,
            ConversationType<Q, A, R> cType,
            Function<Collection<Range<Token>>, Q> requestBuilder);
}
