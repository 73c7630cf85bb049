/*
 * Guice module that binds, as a singleton, the ExecutorService used for graph queries and marked
 * with the Query binding annotation. The core pool size comes from the gremlin_server gremlinPool
 * setting, or from the processor count when that setting is 0. The maximum pool size comes from
 * MAX_QUERY_THREADS, or ten times the core size when that key is absent. Tasks wait in a queue
 * bounded by MAX_QUERY_QUEUE, and a task that cannot be queued fails with an exception. The pool
 * is registered with JMX under the name GraphQueryThreads.
 */
package com.datastax.bdp.graph.impl.query;

import com.datastax.bdp.gcore.concurrent.ThreadPoolInfo;
import com.datastax.bdp.gcore.config.reader.GraphYamlConfigurationReader;
import com.datastax.bdp.gcore.context.Context;
import com.datastax.bdp.graph.config.ConfigurationDefinitions;
import com.datastax.bdp.jmx.JMX;
import com.datastax.bdp.util.MapBuilder;
import com.datastax.dse.byos.shade.com.google.inject.AbstractModule;
import com.datastax.dse.byos.shade.com.google.inject.Provides;
import com.datastax.dse.byos.shade.com.google.inject.Singleton;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.cassandra.utils.FBUtilities;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.tinkerpop.gremlin.server.Settings;

public class QueryThreadsModule extends AbstractModule {

    @Override
    protected void configure() {}

    @Provides
    @com.datastax.bdp.graph.inject.Query
    @Singleton
    public ExecutorService get(Context context, GraphYamlConfigurationReader yamlReader) {
        InputStream is = yamlReader.getSubsetStream("gremlin_server");
        // When the configuration has no gremlin_server section, a default Settings object is used
        // instead.
        Settings settings = null != is ? Settings.read(is) : new Settings();
        // For example, gremlinPool 0 on a machine with 8 processors gives 8 core threads;
        // gremlinPool 4 gives 4 regardless of the processor count.
        int coreQueryThreads = settings.gremlinPool == 0 ? FBUtilities.getAvailableProcessors() : settings.gremlinPool;
        int maxQueryThreads;
        if (context.has(ConfigurationDefinitions.MAX_QUERY_THREADS)) {
            maxQueryThreads = context.get(ConfigurationDefinitions.MAX_QUERY_THREADS);
        } else {
            // max threads is just a multiple of the core threads
            maxQueryThreads = 10 * coreQueryThreads;
        }
        BasicThreadFactory threadFactory = new BasicThreadFactory.Builder().namingPattern("graph-query-%d").build();
        int maxQueryQueue = context.get(ConfigurationDefinitions.MAX_QUERY_QUEUE);
        // A ThreadPoolExecutor adds threads beyond the core size only when the bounded queue is
        // full, and extra threads that stay idle for 60 seconds are removed.
        ThreadPoolExecutor executorService = new ThreadPoolExecutor(coreQueryThreads, maxQueryThreads,
                60L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(maxQueryQueue), threadFactory);
        // The handler runs when the queue is full and the maximum thread count is reached, and the
        // exception is thrown back to the submitting caller.
        executorService.setRejectedExecutionHandler((r, executor) -> {
            // Throw and let it propagate down
            throw new RejectedExecutionException("Task rejected because too many CQL requests are pending, consider adjusting max_query_queue in dse.yaml" + executor.toString());
        });
        JMX.registerMBean(new ThreadPoolInfo(executorService), JMX.Type.GRAPH, MapBuilder.<String, String>immutable().withKeys("name").withValues("GraphQueryThreads").build());
        return executorService;
    }
}
