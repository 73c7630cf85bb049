package com.datastax.bdp.gcore.netmsg;

import java.util.Collection;
import java.util.concurrent.CompletableFuture;

/**
 * An augmentation of {@link CompletableFuture} that remembers the segments that were sent in a
 * {@link BasicMessengerImpl#sendTargeted(String, ConversationType, Iterable, Function, Function)}
 * targeted message. This information can be useful in case of failure, to know which segments to
 * retry.
 *
 * @param <X> The type of the segment.
 * @param <T> The type of the returned value in the {@link CompletableFuture}.
 */
public class AnnotatedFuture<X, T> extends CompletableFuture<T> {

    private final Collection<X> segments;

    public AnnotatedFuture(final Collection<X> segments) {
        // The collection is stored and returned as given, so a caller retries with exactly the
        // segments this request carried.
        this.segments = segments;
    }

    public Iterable<X> getSegments() {
        return segments;
    }
}
