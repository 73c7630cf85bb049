package com.datastax.bdp.dht;

import com.datastax.bdp.dht.endpoint.Endpoint;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.cassandra.dht.Range;
import org.apache.cassandra.dht.Token;

/**
 * Finds few endpoints that together serve all given ranges (greedy set cover): the endpoint serving
 * most of the still uncovered ranges is taken first, ties going to the first by the comparator.
 */
public class SetCoverFinder {

    public enum Kind {
        /** The cover is worked out anew for each plan, from the live replicas. */
        DYNAMIC
    }

    private SetCoverFinder() {}

    /**
     * @param replicas each range to cover with the addresses that serve it; none is empty.
     * @return the plan: each range is served by exactly one endpoint.
     */
    public static RoutingPlan find(
            Map<Range<Token>, List<InetAddress>> replicas, Comparator<Endpoint> comparator) {
        Map<InetAddress, Set<Range<Token>>> candidates = new HashMap<>();
        replicas.forEach(
                (range, addresses) ->
                        addresses.forEach(
                                a -> candidates.computeIfAbsent(a, x -> new HashSet<>()).add(range)));
        Set<Range<Token>> uncovered = new HashSet<>(replicas.keySet());
        Set<Endpoint> plan = new LinkedHashSet<>();
        while (!uncovered.isEmpty()) {
            Endpoint best = null;
            for (Map.Entry<InetAddress, Set<Range<Token>>> candidate : candidates.entrySet()) {
                Collection<Range<Token>> served = new ArrayList<>(candidate.getValue());
                served.retainAll(uncovered);
                if (served.isEmpty()) continue;
                Endpoint e = new Endpoint(candidate.getKey(), served);
                int more =
                        best == null
                                ? 1
                                : Integer.compare(
                                        served.size(), best.getProvidedTokenRanges().size());
                if (more > 0 || (more == 0 && comparator.compare(e, best) < 0)) best = e;
            }
            uncovered.removeAll(best.getProvidedTokenRanges());
            candidates.remove(best.getAddress());
            plan.add(best);
        }
        return new RoutingPlan(plan);
    }
}
