package com.datastax.bdp.dht.endpoint;

import java.net.InetAddress;
import java.util.Collection;
import java.util.Collections;

import org.apache.cassandra.dht.Range;
import org.apache.cassandra.dht.Token;

/**
 * A node of a routing plan with the token ranges it serves in that plan. Two endpoints are equal
 * when their addresses are, whatever ranges they serve, so one node is one key across plans.
 */
public class Endpoint {
    private final InetAddress address;
    private final Collection<Range<Token>> providedTokenRanges;

    public Endpoint(InetAddress address, Collection<Range<Token>> providedTokenRanges) {
        this.address = address;
        this.providedTokenRanges = Collections.unmodifiableCollection(providedTokenRanges);
    }

    public InetAddress getAddress() {
        return address;
    }

    public Collection<Range<Token>> getProvidedTokenRanges() {
        return providedTokenRanges;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Endpoint && address.equals(((Endpoint) o).address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }

    @Override
    public String toString() {
        return address.getHostAddress();
    }
}
