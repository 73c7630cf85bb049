package com.datastax.bdp.dht;

import com.datastax.bdp.dht.endpoint.Endpoint;

import java.net.InetAddress;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.cassandra.config.Schema;
import org.apache.cassandra.dht.Range;
import org.apache.cassandra.dht.Token;
import org.apache.cassandra.gms.EndpointState;
import org.apache.cassandra.gms.FailureDetector;
import org.apache.cassandra.gms.IEndpointStateChangeSubscriber;
import org.apache.cassandra.service.StorageService;

/**
 * Routes requests over the token ranges of the supplied keyspaces to their live, eligible replicas.
 * It keeps, per keyspace, each range with those replicas; gossip events about nodes rebuild that view.
 */
public class Router implements IEndpointStateChangeSubscriber {
    private final Supplier<Set<String>> keyspaces;
    private final Predicate<InetAddress> eligible;
    private volatile Map<String, Map<Range<Token>, List<InetAddress>>> replicas =
            Collections.emptyMap();

    public Router(Supplier<Set<String>> keyspaces, Predicate<InetAddress> eligible) {
        this.keyspaces = keyspaces;
        this.eligible = eligible;
    }

    /** Rebuilds the view of the ranges and their replicas from the ring and the failure detector. */
    public void update() {
        Map<String, Map<Range<Token>, List<InetAddress>>> view = new HashMap<>();
        for (String ks : keyspaces.get()) {
            if (Schema.instance.getKSMetaData(ks) == null) continue;
            Map<Range<Token>, List<InetAddress>> ranges = new HashMap<>();
            StorageService.instance
                    .getRangeToAddressMap(ks)
                    .forEach(
                            (range, addresses) ->
                                    ranges.put(
                                            range,
                                            addresses.stream()
                                                    .filter(a -> FailureDetector.instance.isAlive(a))
                                                    .filter(eligible)
                                                    .collect(Collectors.toList())));
            view.put(ks, ranges);
        }
        replicas = view;
    }

    /** Takes in the nodes that came and went since the last update. */
    public void refreshEndpoints() {
        update();
    }

    /**
     * @return endpoints that together serve every range of the keyspace that the filter keeps, each
     *     range by one of them; equally good choices go by the comparator.
     * @throws IllegalArgumentException for a keyspace that is not routed, or a kept range with no
     *     live replica (after one update of the view).
     */
    public RoutingPlan route(
            String keyspace,
            Comparator<Endpoint> comparator,
            RefiningFilter<Range<Token>> filter,
            SetCoverFinderConfig config) {
        if (!keyspaces.get().contains(keyspace) || Schema.instance.getKSMetaData(keyspace) == null)
            throw new IllegalArgumentException("Unknown graph keyspace " + keyspace);
        Map<Range<Token>, List<InetAddress>> kept = keptRanges(keyspace, filter);
        if (kept == null) {
            update();
            kept = keptRanges(keyspace, filter);
            if (kept == null)
                throw new IllegalArgumentException("No live replica for a range of " + keyspace);
        }
        return SetCoverFinder.find(kept, comparator);
    }

    /** The ranges that the filter keeps with their replicas; null when one of them has none. */
    private Map<Range<Token>, List<InetAddress>> keptRanges(
            String keyspace, RefiningFilter<Range<Token>> filter) {
        Map<Range<Token>, List<InetAddress>> kept = new HashMap<>();
        Map<Range<Token>, List<InetAddress>> all = replicas.get(keyspace);
        if (all == null) return null;
        for (Map.Entry<Range<Token>, List<InetAddress>> e : all.entrySet()) {
            if (!filter.apply(e.getKey())) continue;
            if (e.getValue().isEmpty()) return null;
            kept.put(e.getKey(), e.getValue());
        }
        return kept;
    }

    @Override
    public void onJoin(InetAddress endpoint, EndpointState epState) {
        update();
    }

    @Override
    public void onAlive(InetAddress endpoint, EndpointState state) {
        update();
    }

    @Override
    public void onDead(InetAddress endpoint, EndpointState state) {
        update();
    }

    @Override
    public void onRemove(InetAddress endpoint) {
        update();
    }
}
