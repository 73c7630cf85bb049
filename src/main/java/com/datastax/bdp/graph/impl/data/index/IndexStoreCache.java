/*
 * Caches index query results under IndexQueryCacheKey, taking every size and clean-rate setting
 * from the adjacency cache configuration, so changing those settings resizes both caches alike.
 */
package com.datastax.bdp.graph.impl.data.index;

import com.datastax.bdp.gcore.context.Context;
import com.datastax.bdp.gcore.inject.Scheduled;
import com.datastax.bdp.graph.config.ConfigurationDefinitions;
import com.datastax.bdp.graph.impl.data.adjacency.GraphCache;
import com.datastax.dse.byos.shade.javax.inject.Inject;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Index query result cache keyed by IndexQueryCacheKey, sized like the adjacency cache.
 */
public class IndexStoreCache extends GraphCache<IndexQueryCacheKey> {

    @Inject
    public IndexStoreCache(final Context context, @Scheduled final ScheduledExecutorService executor) {
        // The key serializer is the shared IndexQueryCacheKey serializer instance, and the
        // executor is the one injected under the Scheduled qualifier, handed on unchanged to
        // GraphCache.
        super(
            context.get(ConfigurationDefinitions.ADJACENCY_CACHE_SIZE),
            context.get(ConfigurationDefinitions.ADJACENCY_CACHE_MAX_ENTRY_SIZE),
            context.get(ConfigurationDefinitions.ADJACENCY_CACHE_CLEAN_RATE),
            IndexQueryCacheKey.Serializer.INSTANCE,
            executor);
    }
}
