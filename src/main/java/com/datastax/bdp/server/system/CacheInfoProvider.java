/*
 * Reports entry count, size, capacity, hits, requests and hit rate for Cassandra's caches.
 * AbstractProvider reads each figure from a CacheMetrics object on every call, and the two nested
 * subclasses choose that object from either the row cache or the key cache of
 * CacheService.instance, so each value is read fresh when asked for.
 */
package com.datastax.bdp.server.system;

import org.apache.cassandra.metrics.CacheMetrics;
import org.apache.cassandra.service.CacheService;

public interface CacheInfoProvider {

    public long getEntries();

    public long getSize();

    public long getCapacity();

    public long getHits();

    public long getRequests();

    public double getHitRate();

    public abstract class AbstractProvider implements CacheInfoProvider {

        abstract CacheMetrics getMetrics();

        public long getEntries() {
            return getMetrics().entries.getValue();
        }

        public long getSize() {
            return getMetrics().size.getValue();
        }

        public long getCapacity() {
            return getMetrics().capacity.getValue();
        }

        public long getHits() {
            // Hits and requests are cumulative counters read with getCount, while the other
            // figures are gauges read with getValue.
            return getMetrics().hits.getCount();
        }

        public long getRequests() {
            return getMetrics().requests.getCount();
        }

        public double getHitRate() {
            return getMetrics().hitRate.getValue();
        }
    }

    public static class RowCacheInfoProvider extends AbstractProvider {

        @Override
        CacheMetrics getMetrics() {
            return CacheService.instance.rowCache.getMetrics();
        }

    }

    public static class KeyCacheInfoProvider extends AbstractProvider {

        @Override
        CacheMetrics getMetrics() {
            return CacheService.instance.keyCache.getMetrics();
        }

    }
}
