/*
 * Holds adjacency query results in a size-bounded cache keyed by `AdjacencyListCacheKey`. Its
 * total size, the maximum size of one entry and the clean rate come from the configuration
 * context, and cleanup runs on the injected scheduled executor. On construction it publishes hit
 * and miss counters and size and clear actions through the context, so they can be read or
 * triggered from outside.
 */
package com.datastax.bdp.graph.impl.data.adjacency;

import com.datastax.bdp.gcore.context.Context;
import com.datastax.bdp.gcore.events.ActionAttributes;
import com.datastax.bdp.gcore.events.NoAttributes;
import com.datastax.bdp.gcore.events.StateType;
import com.datastax.bdp.gcore.inject.Scheduled;
import com.datastax.bdp.graph.config.ConfigurationDefinitions;
import com.datastax.dse.byos.shade.javax.inject.Inject;

import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdjacencyListStoreCache extends GraphCache<AdjacencyListCacheKey> {

  /**
   * The counters read the live hit and miss totals each time they are sampled, through the
   * suppliers registered in the constructor.
   */
  public static final StateType<Long, NoAttributes> CACHE_HIT =
      new StateType<>("adjacency-cache-hit",
          "The number of times the adjacency cache has had a cache hit",
          Long.class);
  public static final StateType<Long, NoAttributes> CACHE_MISS =
      new StateType<>("adjacency-cache-miss",
          "The number of times the adjacency cache has had a cache miss",
          Long.class);
  private static final ActionAttributes ACTION_ATTRIBUTES =
      new ActionAttributes("adjacency-cache");
  private static final Logger logger =
      LoggerFactory.getLogger(AdjacencyListStoreCache.class);


  @Inject
  public AdjacencyListStoreCache(final Context context, @Scheduled final ScheduledExecutorService executor) {
    super(
        context.get(ConfigurationDefinitions.ADJACENCY_CACHE_SIZE),
        context.get(ConfigurationDefinitions.ADJACENCY_CACHE_MAX_ENTRY_SIZE),
        context.get(ConfigurationDefinitions.ADJACENCY_CACHE_CLEAN_RATE),
        AdjacencyListCacheKey.Serializer.instance,
        executor);
    // The configured cache size is logged as megabytes.
    logger.info("Initializing Graph AdjacencyListStoreCache with " +
            "a capacity of {} MB", context.get(ConfigurationDefinitions.ADJACENCY_CACHE_SIZE));
    // Each registration is attempted separately and an `IllegalArgumentException` is swallowed. A
    // failed registration therefore stops neither the remaining ones nor the construction of the
    // cache.
    try {
      context.register(CACHE_HIT, () -> getCacheHits().get());
    } catch (IllegalArgumentException ignored) {
    }
    try {
      context.register(CACHE_MISS, () -> getCacheMisses().get());
    } catch (IllegalArgumentException ignored) {
    }
    try {
      // The size and clear entries register the cache itself, so callers act on this instance.
      context.register(CACHE_SIZE, () -> this, ACTION_ATTRIBUTES);
    } catch (IllegalArgumentException ignored) {
    }
    try {
      context.register(CACHE_CLEAR, () -> this, ACTION_ATTRIBUTES);
    } catch (IllegalArgumentException ignored) {
    }
  }

}
