package com.datastax.bdp.cassandra.auth;

import com.datastax.bdp.config.LdapConfig;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.LoadingCache;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The parent groups of a (name, include inherited groups) pair, kept as long as the search cache
 * keeps user DNs; a zero validity loads them on every call.
 */
public class GroupsCache implements LdapLoadingCache<Pair<String, Boolean>, Set<String>>
{
    private final LoadingCache<Pair<String, Boolean>, Set<String>> cache;

    public GroupsCache(LdapConfig.SearchConfig searchConfig, Function<Pair<String, Boolean>, Set<String>> loader)
    {
        this.cache = Caffeine.newBuilder()
                             .expireAfterWrite(searchConfig.cachingOptions.searchValidity.toNanos(), TimeUnit.NANOSECONDS)
                             .build(loader::apply);
    }

    @Override
    public Set<String> get(Pair<String, Boolean> key)
    {
        return cache.get(key);
    }
}
