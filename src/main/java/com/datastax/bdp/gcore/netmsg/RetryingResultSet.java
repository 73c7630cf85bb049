package com.datastax.bdp.gcore.netmsg;

/**
 * The results of a {@link RetryingMessenger} exchange.
 *
 * @param <Q> the query type
 * @param <A> the answer type
 * @param <R> the type of the individual results
 * @param <X> the type of the segments
 */
public interface RetryingResultSet<Q, A, R, X> extends ResultSet<R> {}
