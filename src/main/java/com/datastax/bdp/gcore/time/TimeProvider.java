package com.datastax.bdp.gcore.time;

import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.cassandra.utils.UUIDGen;

/**
 * The clock that graph code reads.
 */
public class TimeProvider
{
    /**
     * Shared by every instance, so that unique instants never repeat in this process.
     */
    private static final AtomicLong lastUnique = new AtomicLong();

    public Instant now()
    {
        return Instant.now();
    }

    /**
     * The current time, in milliseconds, later than every instant this method returned before.
     */
    public Instant unique()
    {
        long now = System.currentTimeMillis();
        return Instant.ofEpochMilli(lastUnique.updateAndGet(last -> Math.max(now, last + 1)));
    }

    /**
     * A new time-based (version 1) UUID.
     */
    public UUID uuid()
    {
        return UUIDGen.getTimeUUID();
    }
}
