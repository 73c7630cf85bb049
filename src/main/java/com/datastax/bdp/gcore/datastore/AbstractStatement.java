/*
 * Provides the shared execution path for data-store statements. execute gets a result supplier
 * from the subclass and either runs it on the caller's thread or hands it to the options'
 * executor, recording elapsed time in the data-store metrics after success. Each statement also
 * holds one profiling timer: setProfilingEvent installs it, maybeBeginProfileTracing tags it with
 * a tracing UUID when deep profiling applies, and stopProfiling ends it.
 */
package com.datastax.bdp.gcore.datastore;

import com.datastax.bdp.gcore.context.Context;
import com.datastax.bdp.gcore.context.QueryContext;
import com.datastax.bdp.gcore.events.EventTimer;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;
import com.datastax.dse.byos.shade.com.google.common.base.Stopwatch;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

public abstract class AbstractStatement<O extends Statement.Options> implements Statement
{
    /**
     * Defaults to the no-op timer, so stopProfiling does no harm when setProfilingEvent was never
     * called.
     */
    private EventTimer<? extends DatastoreQueryProfile> profilingEvent = EventTimer.NO_OP;
    private boolean deepProfiling = false;

    @Override
    public void setProfilingEvent(EventTimer<? extends DatastoreQueryProfile> profilingEvent, Context queryContext)
    {
        Preconditions.checkArgument(profilingEvent != null);
        this.profilingEvent = profilingEvent;
        // Deep profiling requires a QueryContext with deep profiling on and a timer that has
        // attributes; this guards the getAttributes call in maybeBeginProfileTracing.
        deepProfiling = (queryContext instanceof QueryContext) && ((QueryContext) queryContext).hasDeepProfiling() && profilingEvent.getAttributes() != null;
    }

    @Override
    public void stopProfiling()
    {
        profilingEvent.stop();
    }

    @Override
    public void maybeBeginProfileTracing(Supplier<UUID> uuidSupplier)
    {
        if (deepProfiling)
        {
            // The supplier is called only here, so a trace session is fetched or started only when
            // deep profiling is on.
            profilingEvent.getAttributes().setTracingUUID(uuidSupplier.get());
        }
    }

    public <R, S extends Statement> R execute(DataStore dataStore, Statement.Options<R, S> options)
    {
        ExecutorService executor = options.executor();
        Supplier<R> supplier = getSupplier(dataStore, (O)options);
        Stopwatch started = Stopwatch.createStarted();
        // With an executor, the returned R is really a CompletableFuture. Metrics are recorded
        // only if the supplier completes normally, and failures stay inside the future without
        // being wrapped.
        if (executor != null)
        {
            // asynchronous execution hands back the future as the result
            return (R) CompletableFuture.supplyAsync(supplier, executor).thenApply((result) -> {
                    CassandraDataStore.METRICS_HOLDER.onStatementExecution(this, started.elapsed(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
                    return result;
                });
        }
        else
        {
            // On the caller's thread, any failure, including a DataStoreException from the
            // supplier, is wrapped in a new DataStoreException and no metric is recorded.
            try
            {
                R result = supplier.get();
                CassandraDataStore.METRICS_HOLDER.onStatementExecution(this, started.elapsed(TimeUnit.NANOSECONDS), TimeUnit.NANOSECONDS);
                return result;
            }
            catch (Exception e)
            {
                throw new DataStoreException("Failed to execute statement", e);
            }
        }
    }


    protected abstract <R> Supplier<R> getSupplier(DataStore dataStore, O options);
}
