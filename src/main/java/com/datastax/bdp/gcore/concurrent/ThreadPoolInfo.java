/*
 * Exposes a ThreadPoolExecutor's counters over JMX by reading the pool anew on each getter call,
 * so every value is a momentary snapshot and two getters may disagree.
 */
package com.datastax.bdp.gcore.concurrent;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * A thread pool's state, as an MXBean.
 */
public class ThreadPoolInfo implements ThreadPoolInfoMXBean
{
    private final ThreadPoolExecutor pool;

    public ThreadPoolInfo(ThreadPoolExecutor pool)
    {
        this.pool = pool;
    }

    public int getActiveCount()
    {
        return pool.getActiveCount();
    }

    public int getPoolSize()
    {
        return pool.getPoolSize();
    }

    public int getMaximumPoolSize()
    {
        return pool.getMaximumPoolSize();
    }

    public int getQueueSize()
    {
        // Counts tasks waiting in the executor's queue that no thread has started yet.
        return pool.getQueue().size();
    }

    public long getCompletedTaskCount()
    {
        return pool.getCompletedTaskCount();
    }
}
