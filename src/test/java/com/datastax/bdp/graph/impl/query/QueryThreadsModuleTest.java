/*
 * Builds the query thread pool the way QueryThreadsModule provides it, then checks its limits.
 * pool() writes the given YAML to a temporary file and makes a system context with
 * max_query_threads set to the given value and max_query_queue set to 1. It then asks a Guice
 * injector for the ExecutorService bound under the Query annotation. One test fills the single
 * thread and the one queue slot and expects the next task to be refused. The other gives
 * gremlinPool a higher value than the thread maximum and expects provisioning to fail.
 */
package com.datastax.bdp.graph.impl.query;

import com.datastax.bdp.gcore.config.reader.GraphYamlConfigurationReader;
import com.datastax.bdp.gcore.context.Context;
import com.datastax.bdp.gcore.context.SystemContext;
import com.datastax.bdp.gcore.time.TimeProvider;
import com.datastax.dse.byos.shade.com.google.common.collect.ImmutableMap;
import com.datastax.dse.byos.shade.com.google.inject.Guice;
import com.datastax.dse.byos.shade.com.google.inject.Key;
import com.datastax.dse.byos.shade.com.google.inject.ProvisionException;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import javax.management.ObjectName;

import org.junit.Test;

import static org.junit.Assert.*;

public class QueryThreadsModuleTest {

    /** The pool that QueryThreadsModule provides for a settings file and the system's graph options. */
    private static ExecutorService pool(String yaml, int maxThreads) throws Exception {
        // The reader takes a URI, so the YAML is written to a real temporary file, which is
        // deleted when the JVM exits.
        File file = File.createTempFile("dse", ".yaml");
        file.deleteOnExit();
        Files.write(file.toPath(), yaml.getBytes("UTF-8"));
        SystemContext system = new SystemContext(new TimeProvider(),
                ImmutableMap.of("max_query_threads", maxThreads, "max_query_queue", 1));
        // The module needs a Context and a GraphYamlConfigurationReader; the second module binds
        // the two instances made here.
        return Guice.createInjector(new QueryThreadsModule(), binder -> {
            binder.bind(Context.class).toInstance(system);
            binder.bind(GraphYamlConfigurationReader.class).toInstance(new GraphYamlConfigurationReader(file.toURI().toString()));
        }).getInstance(Key.get(ExecutorService.class, com.datastax.bdp.graph.inject.Query.class));
    }

    @Test
    public void aThirdBlockedTaskIsRejected() throws Exception {
        // With gremlinPool 1 and a maximum of 1 thread, the pool has one thread, and its queue
        // holds one task.
        ExecutorService pool = pool("cluster: x\ngremlin_server:\n  gremlinPool: 1\n", 1);
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch running = new CountDownLatch(1);
        try {
            // The first task reports that it is running and then blocks on release, so the pool's
            // only thread stays busy.
            pool.execute(() -> {
                running.countDown();
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            });
            // The second task cannot run and takes the single queue slot.
            pool.execute(() -> { });
            // Waiting here makes sure the first task is active before the MBean counts are read;
            // otherwise ActiveCount could still be 0.
            running.await();
            ObjectName name = new ObjectName("com.datastax.bdp:type=graph,name=GraphQueryThreads");
            assertEquals(1, ManagementFactory.getPlatformMBeanServer().getAttribute(name, "ActiveCount"));
            assertEquals(1, ManagementFactory.getPlatformMBeanServer().getAttribute(name, "QueueSize"));
            // With one task running and one queued, this third task is rejected, so the fail()
            // below is never reached.
            pool.execute(() -> { });
            fail();
        } catch (RejectedExecutionException expected) {
            assertTrue(expected.getMessage().contains("too many CQL requests are pending, consider adjusting max_query_queue in dse.yaml"));
        } finally {
            // The blocked task is released in finally so shutdown can finish even if an assertion
            // failed.
            release.countDown();
            pool.shutdown();
        }
    }

    @Test
    public void aMaximumBelowTheCoreSizeIsRefused() throws Exception {
        try {
            // gremlinPool 2 with max_query_threads 1 is refused while the pool is provided; Guice
            // wraps that IllegalArgumentException in a ProvisionException.
            pool("gremlin_server:\n  gremlinPool: 2\n", 1);
            fail();
        } catch (ProvisionException expected) {
            assertTrue(expected.getCause() instanceof IllegalArgumentException);
        }
    }
}
