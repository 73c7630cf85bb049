package com.datastax.bdp.gcore.netmsg;

import com.datastax.bdp.dht.endpoint.Endpoint;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.Map;

/**
 * An endpoint comparator that compares endpoints based on average response time (over {@link
 * EndpointPerformanceLog#WINDOW_SIZE} messages) in the last 5000 milliseconds. An {@link Endpoint}
 * whose average response time is below another Endpoint's average response time is "less than"
 * that latter endpoint.
 */
public class ResponseTimeEndpointComparator implements Comparator<Endpoint> {

    private final Map<Endpoint, EndpointPerformanceLog> perfLogs;

    public ResponseTimeEndpointComparator(Map<Endpoint, EndpointPerformanceLog> perfLogs) {
        this.perfLogs = perfLogs;
    }

    @Override
    public int compare(Endpoint a, Endpoint b) {
        EndpointPerformanceLog al = perfLogs.get(a);
        EndpointPerformanceLog bl = perfLogs.get(b);
        // The cutoff is taken from the clock on every compare, so the same pair can rank
        // differently over time.
        EndpointPerformanceLog.MeanAndSampleSize am =
                null == al
                        ? null
                        : al.getMeanResponseTime(
                                Instant.now()
                                        .minus(Duration.ofMillis(5000L)),
                                ChronoUnit.MILLIS);
        EndpointPerformanceLog.MeanAndSampleSize bm =
                null == bl
                        ? null
                        : bl.getMeanResponseTime(
                                Instant.now()
                                        .minus(Duration.ofMillis(5000L)),
                                ChronoUnit.MILLIS);
        // Endpoints with no log sort after endpoints that have one.
        if (null == am && null == bm) {
            return 0;
        } else if (null == am) {
            return 1;
        } else if (null == bm) {
            return -1;
        } else {
            // With no observation in the window the mean is NaN, which sorts after every measured
            // mean.
            return Double.compare(am.getMean(), bm.getMean());
        }
    }
}
