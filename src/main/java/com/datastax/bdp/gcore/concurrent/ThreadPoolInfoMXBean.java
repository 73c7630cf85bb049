package com.datastax.bdp.gcore.concurrent;

/**
 * What ThreadPoolInfo shows over JMX.
 */
public interface ThreadPoolInfoMXBean
{
    int getActiveCount();

    int getPoolSize();

    int getMaximumPoolSize();

    int getQueueSize();

    long getCompletedTaskCount();
}
