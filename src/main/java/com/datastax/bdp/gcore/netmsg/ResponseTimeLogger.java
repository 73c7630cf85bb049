package com.datastax.bdp.gcore.netmsg;

import java.time.Duration;
import java.time.Instant;
import java.util.function.BiConsumer;

/** A BiConsumer that records the response time of a completed query in the performance log. */
public class ResponseTimeLogger implements BiConsumer<Object, Throwable> {
    private final Instant startTime;
    private final EndpointPerformanceLog perfLog;

    public ResponseTimeLogger(Instant startTime, EndpointPerformanceLog perfLog) {
        this.startTime = startTime;
        this.perfLog = perfLog;
    }

    @Override
    public void accept(Object o, Throwable throwable) {
        // Both arguments are ignored, so failures count toward the response time like successes.
        Instant now = Instant.now();
        perfLog.addResponseTime(Duration.between(startTime, now), now);
    }
}
