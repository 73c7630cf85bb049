/*
 * Keeps query results off-heap in an OHC cache, using a key serializer supplied by the subclass
 * and storing each value through ValueSerializer. Each stored value is a flag byte followed by
 * either a sentinel id or an expiration time, a limit and the encoded ResultMessage. Callers read
 * and write entries through get, put, putIfAbsent, replace and remove. A task scheduled at
 * construction walks every key every 30 seconds and removes expired entries, reading only the raw
 * header bytes. Sentinel values never expire and are told apart by a process-wide id counter, and
 * close must be called to stop the scan and free the off-heap memory.
 */
package com.datastax.bdp.graph.impl.data.adjacency;

import com.datastax.bdp.gcore.events.ActionAttributes;
import com.datastax.bdp.gcore.events.StateType;
import com.datastax.dse.byos.shade.com.google.common.base.MoreObjects;
import com.datastax.dse.byos.shade.com.google.common.util.concurrent.RateLimiter;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.cassandra.db.TypeSizes;
import org.apache.cassandra.transport.ProtocolVersion;
import org.apache.cassandra.transport.messages.ResultMessage;
import org.caffinitas.ohc.CacheSerializer;
import org.caffinitas.ohc.CloseableIterator;
import org.caffinitas.ohc.DirectValueAccess;
import org.caffinitas.ohc.OHCache;
import org.caffinitas.ohc.OHCacheBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link GraphCache} is an off-heap store of {@link GraphCacheValue} entries.
 * A background task periodically removes entries whose expiration time has passed.
 */
public abstract class GraphCache<K> implements AutoCloseable {

    /**
     * State descriptors for a size query and a clear action on a GraphCache, both typed with
     * ActionAttributes and reachable from subclasses.
     */
    protected static final StateType<GraphCache, ActionAttributes> CACHE_SIZE =
        new StateType<>("size", "Computes the cache size (number of entries)",
            GraphCache.class, ActionAttributes.class);
    protected static final StateType<GraphCache, ActionAttributes> CACHE_CLEAR =
        new StateType<>("clear", "Removes all entries from this cache",
            GraphCache.class, ActionAttributes.class);

    private static final Logger logger = LoggerFactory.getLogger(GraphCache.class);

    /**
     * Shared by every GraphCache in the JVM, so each CacheSentinel built with the no-arg
     * constructor gets an id distinct from all others until the long counter wraps.
     */
    private static final AtomicLong sentinelIdGenerator = new AtomicLong();

    private final OHCache<K, GraphCacheValue> cache;
    private final RateLimiter rateLimiter;
    private final ScheduledFuture<?> cleanCacheFuture;

    // cache counters
    private final AtomicLong cacheHits = new AtomicLong(0);
    private final AtomicLong cacheMisses = new AtomicLong(0);

    /**
     * Sizes arrive in megabytes and are converted with mbToBytes. cleanRowsPerSec caps how many
     * keys the clean pass inspects per second and must be positive for RateLimiter.create. The
     * first clean pass runs immediately on the given executor and then every 30 seconds.
     */
    protected GraphCache(int cacheSizeInMB,
                         int maxEntrySizeInMB,
                         int cleanRowsPerSec,
                         CacheSerializer<K> keySerializer,
                         ScheduledExecutorService executor) {

        OHCacheBuilder<K, GraphCacheValue> builder = OHCacheBuilder.newBuilder();

        long cacheSize = mbToBytes(cacheSizeInMB);
        long maxEntrySize = mbToBytes(maxEntrySizeInMB);

        // throwOOME makes a failed off-heap allocation throw OutOfMemoryError.
        builder.capacity(cacheSize)
               .keySerializer(keySerializer)
               .valueSerializer(ValueSerializer.instance)
               .maxEntrySize(maxEntrySize)
               .throwOOME(true);

        cache = builder.build();
        rateLimiter = RateLimiter.create(cleanRowsPerSec);
        cleanCacheFuture = executor.scheduleAtFixedRate(this::cleanCache, 0, 30, TimeUnit.SECONDS);
    }

    /**
     * Multiplies in long arithmetic so large sizes don't overflow int: 2048 MB gives 2147483648
     * bytes, one more than Integer.MAX_VALUE.
     */
    static long mbToBytes(int mb) {
        return mb * 1024L * 1024L; // Convert to bytes
    }

    public GraphCacheValue get(K key) {
        return cache.get(key);
    }

    public void put(K key, GraphCacheValue entry) {
        cache.put(key, entry);
    }

    public boolean putIfAbsent(K key, GraphCacheValue entry) {
        return cache.putIfAbsent(key, entry);
    }

    /**
     * Succeeds only when the stored value still matches oldValue. A sentinel's id is part of its
     * serialized form, so two sentinels with different ids never match each other here.
     */
    public boolean replace(K key, GraphCacheValue oldValue, GraphCacheValue newValue) {
        return cache.addOrReplace(key, oldValue, newValue);
    }

    public void remove(K key) {
        cache.remove(key);
    }

    // Evicts expired entries from the cache, rate-limited per visited key.
    private void cleanCache() {
        try (CloseableIterator<K> keyIter = cache.keyIterator()) {
            while (keyIter.hasNext()) {
                // Blocks before each key, so a pass visits at most about cleanRowsPerSec keys per
                // second; on a large cache one pass can take many seconds.
                rateLimiter.acquire();
                K key = keyIter.next();

                // Read the raw serialized value to check expiry without deserializing it
                try (DirectValueAccess direct = cache.getDirect(key)) {
                    // Gone when the key was removed after the iterator returned it.
                    if (direct == null) continue;
                    ByteBuffer buf = direct.buffer();
                    // Offsets follow ValueSerializer.serialize: byte 0 is the sentinel flag and
                    // the next 8 bytes hold the expiration time. Changing that layout breaks this
                    // check. Sentinels are skipped and so are never evicted here.
                    boolean isSentinel = buf.get() != 0;
                    if (!isSentinel) {
                        long expirationTimeMillis = buf.getLong();
                        if (System.currentTimeMillis() >= expirationTimeMillis) {
                            cache.remove(key);
                        }
                    }
                }
            }
        } catch (IOException exc) {
            // Closing the iterator can throw IOException. It is logged and the pass ends, and the
            // next scheduled pass starts again with a fresh iterator.
            logger.error("Error cleaning Graph adjacency list cache: ", exc);
        }
    }

    public void clear() {
        cache.clear();
    }

    @Override
    public void close() throws Exception {
        // Cancels future passes without interrupting one already running, then releases the
        // off-heap memory held by the cache.
        cleanCacheFuture.cancel(false);
        cache.close();
    }

    public AtomicLong getCacheHits() {
        return cacheHits;
    }

    public AtomicLong getCacheMisses() {
        return cacheMisses;
    }

    public Long size() {
        return cache.size();
    }

    /**
     * A cached query result together with its expiration time and limit.
     */
    public static class GraphCacheValue {

        public final long expirationTimeMillis;
        public final int limit;
        public final ResultMessage data;

        public GraphCacheValue(long expirationTimeMillis,
                               int limit,
                               ResultMessage data) {
            this.expirationTimeMillis = expirationTimeMillis;
            this.limit = limit;
            this.data = data;
        }

        public boolean isExpired() {
            return System.currentTimeMillis() >= expirationTimeMillis;
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this)
                    .add("expirationTimeMillis", expirationTimeMillis)
                    .add("limit", limit)
                    .add("num rows", data.kind == ResultMessage.Kind.ROWS
                            ? ((ResultMessage.Rows)data).result.size()
                            : 0)
                    .toString();
        }
    }

    /**
     * Placeholder value with no data: its fields are -1, -1 and null, it never reports itself
     * expired, and equality rests only on sentinelId.
     */
    public static class CacheSentinel extends GraphCacheValue {

        final long sentinelId;

        public CacheSentinel() {
            super(-1, -1, null);
            sentinelId = sentinelIdGenerator.getAndIncrement();

        }

        /**
         * Used by deserialize to rebuild a sentinel with its stored id, so the rebuilt value still
         * equals the one that was put.
         */
        CacheSentinel(long sentinelId) {
            super(-1, -1, null);
            this.sentinelId = sentinelId;
        }

        @Override
        public boolean isExpired() {
            return false;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof  CacheSentinel)) return false;

            CacheSentinel other = (CacheSentinel) o;
            return sentinelId == other.sentinelId;
        }

        @Override
        public int hashCode() {
            return Objects.hash(sentinelId);
        }

        @Override
        public String toString() {
            return "SENTINEL";
        }
    }

    /**
     * Layout: one flag byte (1 for a sentinel), then either the 8-byte sentinel id, or the 8-byte
     * expiration time, the 4-byte limit and the ResultMessage encoded with
     * ProtocolVersion.CURRENT. serializedSize must return exactly the byte count that serialize
     * writes.
     */
    private static class ValueSerializer implements CacheSerializer<GraphCacheValue> {

        private static ValueSerializer instance = new ValueSerializer();

        @Override
        public void serialize(GraphCacheValue entry, ByteBuffer buf) {
            boolean isSentinel = entry instanceof CacheSentinel;
            buf.put((byte) (isSentinel ? 1 : 0));
            if (isSentinel) {
                buf.putLong(((CacheSentinel) entry).sentinelId);
            }
            else {
                buf.putLong(entry.expirationTimeMillis);
                buf.putInt(entry.limit);
                int encodedSize = ResultMessage.codec.encodedSize(entry.data, ProtocolVersion.CURRENT);
                // Encodes into a pooled buffer sized to encodedSize and copies its readable bytes
                // into the cache buffer. The finally block releases the pooled buffer so it goes
                // back to the pool even if encoding throws.
                ByteBuf entryBuf = PooledByteBufAllocator.DEFAULT.buffer(encodedSize);
                try {
                    ResultMessage.codec.encode(entry.data, entryBuf, ProtocolVersion.CURRENT);
                    buf.put(entryBuf.nioBuffer());

                } finally {
                    if (null != entryBuf) {
                        entryBuf.release();
                    }
                }
            }
        }

        @Override
        public GraphCacheValue deserialize(ByteBuffer buf) {

            boolean isSentinel = buf.get() != 0;
            if (isSentinel) return new CacheSentinel(buf.getLong());

            long expirationTimeMillis = buf.getLong();
            int limit = buf.getInt();
            // Wraps the bytes that remain after the 13-byte header without copying them, and
            // decode reads the message from that view.
            ByteBuf bytebuf = Unpooled.wrappedBuffer(buf.slice());
            ResultMessage data;
            try {
                data = ResultMessage.codec.decode(bytebuf, ProtocolVersion.CURRENT);
            } finally {
                if (null != bytebuf) {
                    bytebuf.release();
                }
            }
            return new GraphCacheValue(expirationTimeMillis, limit, data);
        }

        @Override
        public int serializedSize(GraphCacheValue entry) {

            // A sentinel takes 1 + 8 = 9 bytes. A result takes 1 + 8 + 4 bytes plus the encoded
            // message, for example 113 bytes for a 100-byte encoding.
            int size = TypeSizes.sizeof(true); // is sentinel
            if (entry instanceof CacheSentinel) {
                return size + TypeSizes.sizeof(((CacheSentinel) entry).sentinelId);
            }

            size += TypeSizes.sizeof(entry.expirationTimeMillis);
            size += TypeSizes.sizeof(entry.limit);
            size += ResultMessage.codec.encodedSize(entry.data, ProtocolVersion.CURRENT);

            return size;
        }
    }
}
