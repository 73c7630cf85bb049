/*
 * Keeps a transaction's vertices in two tiers: loaded vertices in a Guava cache that evicts past
 * maxSize, and added vertices in a pinned LinkedHashMap that evicts nothing but refuses entries
 * past dirtySize. Lookups check the pinned map first and otherwise load through the Guava cache
 * with the caller's loader; add, getPinned and close are synchronized on the instance.
 */
package com.datastax.bdp.graph.impl.datastructures.vertexcache;

import com.datastax.bdp.graph.api.DsegVertex;
import com.datastax.bdp.graph.impl.element.vertex.id.VertexIdInternal;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;
import com.datastax.dse.byos.shade.com.google.common.cache.Cache;
import com.datastax.dse.byos.shade.com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;

/**
 * Loaded vertices in a cache of at most maxSize entries; vertices the transaction added are pinned
 * (never evicted), at most dirtySize of them.
 */
public class GuavaTransactionVertexCache implements TransactionVertexCache {

    private final Cache<VertexIdInternal, DsegVertex> cache;
    private final Map<VertexIdInternal, DsegVertex> pinned = new LinkedHashMap<>();
    private final int dirtySize;

    public GuavaTransactionVertexCache(long maxSize, int concurrencyLevel, int dirtySize) {
        // Guava may evict an entry before the maximum size is reached; concurrencyLevel only sizes
        // its internal segments.
        this.cache = CacheBuilder.newBuilder().maximumSize(maxSize).concurrencyLevel(concurrencyLevel).build();
        this.dirtySize = dirtySize;
    }

    @Override
    public boolean contains(VertexIdInternal vertexId) {
        // getIfPresent does not run any loader, so contains never triggers a load.
        return pinned.containsKey(vertexId) || cache.getIfPresent(vertexId) != null;
    }

    @Override
    public DsegVertex get(VertexIdInternal vertexId, Function<VertexIdInternal, DsegVertex> vertexLoader) {
        DsegVertex vertex = pinned.get(vertexId);
        // A pinned vertex wins over a cached one with the same id.
        if (vertex != null) return vertex;
        try {
            // Guava runs the loader at most once per absent key even under concurrent calls; a
            // loader returning null makes Guava throw InvalidCacheLoadException.
            return cache.get(vertexId, () -> vertexLoader.apply(vertexId));
        } catch (ExecutionException e) {
            // Rethrows with the loader's own cause, not the ExecutionException wrapper.
            throw new IllegalStateException("Could not load vertex " + vertexId, e.getCause());
        }
    }

    @Override
    public synchronized void add(VertexIdInternal vertexId, DsegVertex vertex) {
        // The check runs before the put, so with dirtySize 2 and two vertices pinned a third add
        // throws, even for an id already pinned.
        Preconditions.checkState(pinned.size() < dirtySize, "Transaction holds too many added vertices: at most %s", dirtySize);
        // Re-putting an id keeps its first insertion position in the LinkedHashMap, so getPinned
        // lists vertices in the order first added.
        pinned.put(vertexId, vertex);
    }

    @Override
    public synchronized Collection<DsegVertex> getPinned() {
        // A copy, so callers can iterate while more vertices are added.
        return new ArrayList<>(pinned.values());
    }

    @Override
    public synchronized void close() {
        pinned.clear();
        cache.invalidateAll();
    }
}
