package com.datastax.bdp.gcore.netmsg;

import com.datastax.bdp.dht.RefiningFilter;

import org.apache.cassandra.dht.Range;
import org.apache.cassandra.dht.Token;

/**
 * Implementation of {@link RefiningFilter} that acts as an identity filter: all segments pass
 * through.
 */
public class AcceptAllFilter extends RefiningFilter<Range<Token>> {

    @Override
    public boolean apply(final Range<Token> input) {
        // Every range passes, so a plan routed with this filter covers all token ranges of the
        // graph.
        return true;
    }
}
