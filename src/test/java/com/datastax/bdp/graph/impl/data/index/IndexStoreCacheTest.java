package com.datastax.bdp.graph.impl.data.index;

import com.datastax.bdp.gcore.context.SystemContext;
import com.datastax.bdp.gcore.time.TimeProvider;
import com.datastax.bdp.graph.impl.data.adjacency.GraphCache;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The cache's cleaner runs every 30 s for as long as the cache lives: an entry removed while it
 * scans must not end it. Its keys live in the cache in serialized form.
 */
public class IndexStoreCacheTest {

    @Test
    public void cleanerOutlivesAKeyRemovedMidScan() throws Exception {
        Runnable[] cleaner = new Runnable[1];
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1) {
            @Override
            public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
                cleaner[0] = command;
                return schedule(() -> { }, 1, TimeUnit.DAYS);
            }
        };
        // one key a second, so the scan is still running when the keys go
        IndexStoreCache cache = new IndexStoreCache(new SystemContext(new TimeProvider(),
                Collections.singletonMap("adjacency_cache_clean_rate", 1)), executor);
        for (int i = 0; i < 200; i++)
            cache.putIfAbsent(new IndexQueryCacheKey("SELECT " + i), new GraphCache.CacheSentinel());
        CompletableFuture<Void> scan = CompletableFuture.runAsync(cleaner[0]);
        Thread.sleep(300);
        cache.clear();
        scan.get(10, TimeUnit.SECONDS);
        executor.shutdownNow();
        cache.close();
    }

    @Test
    public void aWithinKeyKeepsItsValueThroughTheCache() {
        ByteBuffer value = ByteBuffer.wrap(new byte[] { 9, 1, 2 });
        value.position(1);
        IndexQueryCacheKey key = new IndexQueryCacheKey(new SimpleWithinQueryInfo(value, true, false, true, 3, 4));
        ByteBuffer buf = ByteBuffer.allocate(IndexQueryCacheKey.Serializer.INSTANCE.serializedSize(key));
        IndexQueryCacheKey.Serializer.INSTANCE.serialize(key, buf);
        buf.flip();
        assertEquals(key, IndexQueryCacheKey.Serializer.INSTANCE.deserialize(buf));
    }
}
