/*
 * Sends graph requests to remote graph nodes over the internode client and returns one future per
 * contacted endpoint. Targeted sends map each segment to a token, ask the Router for a plan
 * covering those tokens, and group segments under the plan endpoint whose provided range holds
 * their token. Broadcasts route with every range accepted and send each plan endpoint its own
 * provided ranges. Every send goes through sendToOneEndpoint, which ties the future to the reply,
 * a latency record and a scheduled timeout. A periodic task rebuilds the endpoint comparator from
 * those latency records, and later routing calls pick it up.
 */
package com.datastax.bdp.gcore.netmsg;

import com.datastax.bdp.dht.RefiningFilter;
import com.datastax.bdp.dht.Router;
import com.datastax.bdp.dht.RoutingPlan;
import com.datastax.bdp.dht.SetCoverFinder;
import com.datastax.bdp.dht.SetCoverFinderConfig;
import com.datastax.bdp.dht.endpoint.Endpoint;
import com.datastax.bdp.dht.endpoint.SeededComparator;
import com.datastax.bdp.gcore.context.Context;
import com.datastax.bdp.graph.config.ConfigurationDefinitions;
import com.datastax.bdp.graph.impl.DseGraphCounter;
import com.datastax.bdp.graph.impl.data.DDLQueryBuilder;
import com.datastax.bdp.node.transport.ClientContext;
import com.datastax.bdp.node.transport.Message;
import com.datastax.bdp.node.transport.MessageType;
import com.datastax.bdp.node.transport.internode.InternodeClient;
import com.datastax.bdp.snitch.EndpointStateTracker;
import com.datastax.dse.byos.shade.com.google.common.collect.ArrayListMultimap;
import com.datastax.dse.byos.shade.com.google.common.collect.ImmutableMap;
import com.datastax.dse.byos.shade.com.google.common.collect.Multimap;
import com.datastax.dse.byos.shade.javax.inject.Inject;

import io.netty.channel.Channel;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.apache.cassandra.config.DatabaseDescriptor;
import org.apache.cassandra.dht.IPartitioner;
import org.apache.cassandra.dht.Range;
import org.apache.cassandra.dht.Token;
import org.apache.cassandra.gms.Gossiper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The implementation of {@link BasicMessenger}. */
public class BasicMessengerImpl implements BasicMessenger {

    private static final Logger log = LoggerFactory.getLogger(BasicMessengerImpl.class);

    /**
     * Shared by the periodic comparator rebuild and by every per-request timeout; close shuts it
     * down, so neither runs afterwards.
     */
    private final ScheduledExecutorService scheduler;
    private final InternodeClient messagingClient;
    private final Router router;

    /**
     * Fixed at 0 and handed to each SeededComparator built here, so every rebuilt comparator keeps
     * the same seed.
     */
    private final int comparatorSeed;
    /**
     * Replaced as a whole by updateComparator. Each routing call reads it once, so a plan is built
     * with a single comparator even if a rebuild happens meanwhile.
     */
    private final AtomicReference<SeededComparator<Endpoint>> endpointComparatorRef;

    private final Duration requestTimeout;
    /**
     * Holds one latency log per endpoint, created on the first send to it and never removed here.
     * The map is concurrent because sends, reply callbacks and the rebuild task run on different
     * threads.
     */
    private final ConcurrentMap<Endpoint, EndpointPerformanceLog> perfLogs =
            new ConcurrentHashMap<>();
    private final IPartitioner partitioner;

    /**
     * Injection entry point. It builds a four-thread scheduler, reads the request timeout from the
     * graph configuration, takes the node's partitioner and creates a Router already registered
     * with gossip.
     */
    @Inject
    public BasicMessengerImpl(InternodeClient client, DseGraphCounter counter, Context context) {
        this(
                client,
                new ScheduledThreadPoolExecutor(4),
                context.get(ConfigurationDefinitions.GRAPH_MSG_TIMEOUT),
                DatabaseDescriptor.getPartitioner(),
                makeAndRegisterRouter(counter));
    }

    private static Router makeAndRegisterRouter(DseGraphCounter counter) {
        /* Routes over the graph keyspaces and their private index keyspaces. */
        Router router =
                new Router(
                        () -> {
                            // Keyspace names are read each time the supplier is called, not once
                            // at construction, so graphs created later are included.
                            Set<String> graphKeyspaceNames = counter.getKeyspaceNames();
                            // Capacity is doubled because each graph adds two names: for graphs g1
                            // and g2 the set holds g1, the private keyspace of g1, g2 and the
                            // private keyspace of g2.
                            Set<String> graphAndIndexKeyspaceNames =
                                    new HashSet<>(graphKeyspaceNames.size() * 2);
                            for (String n : graphKeyspaceNames) {
                                graphAndIndexKeyspaceNames.add(n);
                                graphAndIndexKeyspaceNames.add(DDLQueryBuilder.Keyspace.Pvt.keyspace(n));
                            }
                            return graphAndIndexKeyspaceNames;
                        },
                        EndpointStateTracker.instance::getIsGraphServer);
        // Registering with gossip lets the Router receive membership and state changes; close
        // unregisters it.
        Gossiper.instance.register(router);
        // Refreshes the router once before it is handed to the messenger.
        router.update();
        return router;
    }

    public BasicMessengerImpl(
            InternodeClient messagingClient,
            ScheduledExecutorService scheduler,
            Duration requestTimeout,
            IPartitioner partitioner,
            Router router) {

        // Until the first rebuild the comparator wraps TiedEndpointComparator, so early routing
        // uses no latency data.
        this.comparatorSeed = 0;
        this.endpointComparatorRef =
                new AtomicReference<>(
                        new SeededComparator<>(new TiedEndpointComparator(), comparatorSeed));
        this.messagingClient = messagingClient;
        this.router = router;
        this.scheduler = scheduler;
        this.requestTimeout = requestTimeout;
        this.partitioner = partitioner;
        // The period equals the request timeout, and the first run comes one period after
        // construction: with a 30 second timeout the comparator is rebuilt at 30 s, 60 s, 90 s and
        // so on.
        this.scheduler.scheduleAtFixedRate(
                this::updateComparator,
                requestTimeout.toMillis(),
                requestTimeout.toMillis(),
                TimeUnit.MILLISECONDS);
    }

    @Override
    public <Q, A, R, X> List<AnnotatedFuture<X, A>> sendTargeted(
            String graphName,
            ConversationType<Q, A, R> conversationType,
            Iterable<X> segments,
            Function<X, Token> segmentToToken,
            Function<Collection<X>, Q> queryBuilder) {
        // Segments come back grouped by endpoint, and only endpoints that receive segments are
        // keys, so there is one future per endpoint that actually gets data.
        Multimap<Endpoint, X> coalesced = routeMessages(graphName, segments, segmentToToken);
        ArrayList<AnnotatedFuture<X, A>> result = new ArrayList<>(coalesced.size());

        for (Endpoint endpoint : coalesced.keySet()) {
            // Copied out of the multimap view so the collection given to queryBuilder and stored
            // in the future stays fixed.
            Collection<X> currentSegments = new ArrayList<>(coalesced.get(endpoint));
            Q queryBody = queryBuilder.apply(currentSegments);
            AnnotatedFuture<X, A> f = new AnnotatedFuture<>(currentSegments);
            // The future exists before the send, so the reply, error and timeout handlers all
            // complete this same object, which also carries the segments to resend on failure.
            sendToOneEndpoint(f, endpoint, conversationType, queryBody);
            result.add(f);
        }
        return result;
    }

    @Override
    public <Q, A, R> List<AnnotatedFuture<Range<Token>, A>> sendBroadcast(
            String graphName,
            ConversationType<Q, A, R> conversationType,
            Function<Collection<Range<Token>>, Q> requestBuilder) {
        /* For broadcasting plans every token range is accepted. */
        RefiningFilter<Range<Token>> tokenFilter = new AcceptAllFilter();
        // Read once so both routing attempts below use the same comparator.
        SeededComparator<Endpoint> seededComparator = endpointComparatorRef.get();
        RoutingPlan plan = null;
        // the router may hold stale endpoints: refresh them and route once more
        try {
            plan =
                    router.route(
                            graphName,
                            seededComparator,
                            tokenFilter,
                            coverFinderConfigForMessenger());
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException leads to the refresh and second attempt; any other
            // exception, or a failure of the second attempt, propagates to the caller.
            router.refreshEndpoints();
        }
        if (null == plan) {
            plan =
                    router.route(
                            graphName,
                            seededComparator,
                            tokenFilter,
                            coverFinderConfigForMessenger());
        }
        Set<Endpoint> endpoints = plan.getEndpoints();
        ArrayList<AnnotatedFuture<Range<Token>, A>> result = new ArrayList<>(endpoints.size());
        for (Endpoint endpoint : endpoints) {
            // Each plan endpoint gets a request built from all the ranges it provides, and the
            // future records those same ranges as the segments a caller would resend on failure.
            Collection<Range<Token>> ranges = endpoint.getProvidedTokenRanges();
            Q queryBody = requestBuilder.apply(ranges);
            AnnotatedFuture<Range<Token>, A> f = new AnnotatedFuture<>(ranges);
            sendToOneEndpoint(f, endpoint, conversationType, queryBody);
            result.add(f);
        }
        return result;
    }

    /**
     * Targeted and broadcast routing share this one cover-finder setting.
     */
    private SetCoverFinderConfig coverFinderConfigForMessenger() {
        return new SetCoverFinderConfig(SetCoverFinder.Kind.DYNAMIC, 0);
    }

    @Override
    public void close() {
        // Stops the rebuild task and drops pending timeout tasks, so requests still waiting for a
        // reply after close are no longer failed by a timeout. It then detaches the router from
        // gossip.
        scheduler.shutdownNow();
        Gossiper.instance.unregister(router);
    }

    private <X> Multimap<Endpoint, X> routeMessages(
            String graphName, Iterable<X> segments, Function<X, Token> segmentToToken) {
        // Grouping by token first means each distinct token is matched against the plan once,
        // however many segments share it. ArrayListMultimap keeps duplicate segments and their
        // order.
        Multimap<Token, X> segmentsByToken = ArrayListMultimap.create();
        for (X segment : segments) {
            Token token = segmentToToken.apply(segment);
            segmentsByToken.put(token, segment);
        }
        // Only the distinct tokens go into the filter given to the router.
        RefiningFilter<Range<Token>> tokenFilter = new TokenListFilter(segmentsByToken.keySet());
        SeededComparator<Endpoint> seededComparator = endpointComparatorRef.get();
        RoutingPlan plan =
                router.route(
                        graphName, seededComparator, tokenFilter, coverFinderConfigForMessenger());
        Multimap<Endpoint, X> coalesced = ArrayListMultimap.create();

        // Example: segments a and b map to token t1 and c maps to t2. If endpoint E1 provides a
        // range containing t1 and E2 one containing t2, the result is E1 with [a, b] and E2 with
        // [c].
        for (Token token : segmentsByToken.keySet()) {
            for (Endpoint endpoint : plan.getEndpoints()) {
                Collection<Range<Token>> ranges = endpoint.getProvidedTokenRanges();
                for (Range<Token> range : ranges) {
                    if (range.contains(token)) {
                        coalesced.putAll(endpoint, segmentsByToken.get(token));
                    }
                }
            }
        }
        return coalesced;
    }

    /**
     * A {@link ClientContext} that completes the inner future with the response, or completes it
     * exceptionally on error.
     */
    private static class SmartClientContext<A> extends ClientContext<A> {
        /**
         * Bridges the client's callbacks to the AnnotatedFuture. Whichever of reply, error or
         * timeout comes first decides the outcome, since a CompletableFuture completes only once.
         */
        private AnnotatedFuture<?, A> future;

        public SmartClientContext(AnnotatedFuture<?, A> future) {
            this.future = future;
        }

        public void onResponse(A response) {
            /* Once the full response is received, we complete the future. */
            future.complete(response);
        }

        public void onError(Channel channel, Throwable e) {
            // The channel is not used; the error alone fails the future.
            future.completeExceptionally(e);
        }
    }

    /**
     * Sends one request and wires its future. A reply or error completes it through
     * SmartClientContext, completion of any kind logs the latency, and a scheduled task fails it
     * with a TimeoutException after requestTimeout.
     */
    private <Q, A, R, X> void sendToOneEndpoint(
            AnnotatedFuture<X, A> future,
            Endpoint endpoint,
            ConversationType<Q, A, R> conversationType,
            Q queryBody) {
        MessageType type = conversationType.getQueryType();
        // Taken before sendAsync, so the measured latency includes the send call itself.
        Instant sentAt = Instant.now();
        ClientContext<A> context = new SmartClientContext<>(future);

        String host = endpoint.getAddress().getHostAddress();
        log.debug(
                "Sending {} (typecode {}) query with id#{} to {}",
                conversationType,
                type,
                context.id,
                host);

        // The same context id appears in the debug line above and in the message, which links the
        // log entry to the request.
        messagingClient.sendAsync(
                endpoint.getAddress(), context, new Message(context.id, type, queryBody));
        // computeIfAbsent passes the key to the constructor, so the log's endpoint is the map key
        // itself.
        EndpointPerformanceLog perfLog = perfLogs.computeIfAbsent(endpoint, EndpointPerformanceLog::new);
        // whenComplete runs on success, on error and on timeout, so a timed-out request is
        // recorded with a latency of roughly requestTimeout.
        future.whenComplete(new ResponseTimeLogger(sentAt, perfLog));

        /* Programming a timeout for this request */
        final String timeoutMessageTemplate = "no reply from %s after at least %s";

        // The message fills the template with the endpoint and the Duration, for example "no reply
        // from <endpoint> after at least PT30S" for 30 seconds. The cancel below uses thenRun,
        // which runs only on normal completion. After an error the enforcer still fires, but
        // completeExceptionally on a future that is already complete changes nothing.
        ScheduledFuture<?> timeoutEnforcer =
                scheduler.schedule(
                        new FutureTimeoutEnforcer(
                                future, timeoutMessageTemplate, endpoint, requestTimeout),
                        requestTimeout.toMillis(),
                        TimeUnit.MILLISECONDS);

        /* If the future completes before the enforcer has a chance of running, cancel it */
        future.thenRun(() -> timeoutEnforcer.cancel(false));
    }

    /**
     * Regenerates the endpoint comparators so that the freshly measured node performance is taken
     * into account.
     */
    private void updateComparator() {
        // Each log is snapshotted with copy, so the comparator reads a fixed history while sends
        // keep appending to the live logs. Endpoints first seen after this point are missing from
        // the map until the next rebuild, and ResponseTimeEndpointComparator ranks them after
        // every endpoint that has a log.
        ImmutableMap.Builder<Endpoint, EndpointPerformanceLog> b = ImmutableMap.builder();
        perfLogs.forEach((k, v) -> b.put(k, v.copy()));
        ResponseTimeEndpointComparator rtComp = new ResponseTimeEndpointComparator(b.build());
        // The new comparator only affects routing calls that start after this point.
        endpointComparatorRef.set(new SeededComparator<>(rtComp, comparatorSeed));
    }
}
