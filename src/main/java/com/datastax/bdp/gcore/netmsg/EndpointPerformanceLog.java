/*
 * Keeps a bounded, thread-safe history of one endpoint's request latencies and averages the recent
 * ones. Writers append under a lock on the deque, and copy takes a snapshot under the same lock
 * for the comparator rebuild. getMeanResponseTime averages only the entries newer than a cutoff.
 */
package com.datastax.bdp.gcore.netmsg;

import com.datastax.bdp.dht.endpoint.Endpoint;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.TemporalUnit;
import java.util.ArrayDeque;
import java.util.Deque;

/** A logger that records a small history of request latencies over a given endpoint. */
public class EndpointPerformanceLog {
    private final Endpoint endpoint;
    private final Deque<TimedObservation> records;

    /**
     * Only the 24 most recent observations are kept, so the 25th add evicts the oldest.
     */
    private static final int WINDOW_SIZE = 24;

    public EndpointPerformanceLog(Endpoint endpoint) {
        this(endpoint, new ArrayDeque<>());
    }

    /**
     * A copy shares the endpoint but gets its own deque, so later adds to either log do not reach
     * the other.
     */
    private EndpointPerformanceLog(Endpoint endpoint, Deque<TimedObservation> records) {
        this.endpoint = endpoint;
        this.records = records;
    }

    public void addResponseTime(Duration d, Instant observationTimestamp) {
        synchronized (records) {
            TimedObservation t = new TimedObservation(d, observationTimestamp);
            // The oldest entry sits at the head and the newest at the tail, so eviction always
            // drops the oldest.
            if (records.size() == WINDOW_SIZE) {
                records.removeFirst();
            }
            records.addLast(t);
        }
    }

    public EndpointPerformanceLog copy() {
        synchronized (records) {
            return new EndpointPerformanceLog(endpoint, new ArrayDeque<>(records));
        }
    }

    public MeanAndSampleSize getMeanResponseTime(Instant onlyRecordedAfter, TemporalUnit units) {
        double sum = 0;
        int n = 0;
        synchronized (records) {
            for (TimedObservation o : records) {
                // The cutoff is exclusive: an observation stamped exactly at onlyRecordedAfter is
                // skipped.
                if (!o.observationTime.isAfter(onlyRecordedAfter)) {
                    /* This observation is too ancient for our liking */
                    continue;
                }
                // Each value is converted to the requested unit: a 250 ms latency with
                // ChronoUnit.MILLIS gives 250,000,000 ns / 1,000,000 ns = 250.0.
                sum += (double) o.value.toNanos() / units.getDuration().toNanos();
                ++n;
            }
        }
        // The mean is NaN rather than zero when nothing is recent enough, so an empty window never
        // looks fast; n tells callers how many samples backed the mean.
        return new MeanAndSampleSize(n == 0 ? Double.NaN : sum / n, n);
    }

    public static class MeanAndSampleSize {
        private final double mean;
        private final int n;

        public MeanAndSampleSize(double mean, int n) {
            this.mean = mean;
            this.n = n;
        }

        public double getMean() {
            return mean;
        }

        public int getN() {
            return n;
        }
    }

    private static class TimedObservation {
        private final Duration value;
        private final Instant observationTime;

        public TimedObservation(Duration value, Instant observationTime) {
            this.value = value;
            this.observationTime = observationTime;
        }
    }
}
