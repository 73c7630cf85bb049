package com.datastax.bdp.gcore.netmsg;

import com.datastax.bdp.dht.RefiningFilter;

import java.util.Set;

import org.apache.cassandra.dht.Range;
import org.apache.cassandra.dht.Token;

/** Keeps the token ranges that contain at least one of the given tokens. */
public class TokenListFilter extends RefiningFilter<Range<Token>> {
    private final Set<Token> tokens;

    public TokenListFilter(Set<Token> tokens) {
        this.tokens = tokens;
    }

    @Override
    public boolean apply(Range<Token> input) {
        for (Token token : tokens) {
            if (input.contains(token)) return true;
        }
        return false;
    }
}
