package com.datastax.bdp.gcore.netmsg;

import java.util.Collection;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A synchronization and retrieval mechanism for a potentially multi-endpoint messaging exchange.
 * The difference between this interface and a {@link java.util.concurrent.CompletableFuture} or
 * {@link Future} is that it abstracts away handling the results consumption and synchronization
 * of multiple asynchronous messages that constitute a single conversation.
 *
 * @param <T> the data element type this result set models.
 */
public interface ResultSet<T> extends Iterable<T>, Future<Collection<T>> {

    /**
     * @return {@code true} if the exchange is ready to be consumed in full, {@code false} if not.
     */
    @Override
    boolean isDone();

    /** Waits until the result set is complete. */
    void await() throws InterruptedException;

    /** Waits until the result set is complete or timeout expires. */
    void await(long timeout, TimeUnit unit) throws InterruptedException;
}
