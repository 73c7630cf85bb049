/*
 * Tests shared data kept in keyspace sd: a commit from one instance is seen by another after
 * refresh, listeners hear only real changes, and a commit built on an older version is refused.
 * Setup starts the node and creates the keyspace. It then builds a Guice injector that binds a
 * system context, the Cassandra data store, a Jackson object mapper and a single-thread scheduled
 * executor. The injector also installs an assisted-inject factory whose create builds
 * SharedDataImpl instances from its arguments plus these bindings.
 */
package com.datastax.bdp.gcore.shareddata;

import com.datastax.bdp.gcore.context.Context;
import com.datastax.bdp.gcore.context.SystemContext;
import com.datastax.bdp.gcore.datastore.CassandraDataStore;
import com.datastax.bdp.gcore.datastore.DataStore;
import com.datastax.bdp.gcore.inject.Scheduled;
import com.datastax.bdp.gcore.time.TimeProvider;
import com.datastax.bdp.graph.inject.Query;
import com.datastax.bdp.server.TestNode;
import com.datastax.dse.byos.shade.com.google.inject.Guice;
import com.datastax.dse.byos.shade.com.google.inject.Injector;
import com.datastax.dse.byos.shade.com.google.inject.assistedinject.FactoryModuleBuilder;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.cassandra.cql3.QueryProcessor;
import org.apache.cassandra.db.ConsistencyLevel;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** Shared data in the table shared_data of keyspace "sd" of the node. */
public class SharedDataImplTest {
    /**
     * The key used by every test: "port", holding an Integer, in namespace "node".
     */
    private static final Data.Namespace NS = Data.Namespace.forName("node");
    private static final Data.Key<Integer> PORT = NS.key("port", Integer.class);
    private static Injector injector;

    @BeforeClass
    public static void start() {
        TestNode.start();
        QueryProcessor.process("CREATE KEYSPACE IF NOT EXISTS sd WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}", ConsistencyLevel.ONE);
        injector = Guice.createInjector(binder -> {
            binder.bind(Context.class).toInstance(new SystemContext(new TimeProvider()));
            binder.bind(DataStore.class).to(CassandraDataStore.class);
            binder.bind(ObjectMapper.class).toInstance(new ObjectMapper());
            // The executor is bound under the Scheduled annotation, so only injection points that
            // carry that annotation receive it.
            binder.bind(ScheduledExecutorService.class).annotatedWith(Scheduled.class).toInstance(Executors.newSingleThreadScheduledExecutor());
            binder.install(new FactoryModuleBuilder().implement(SharedData.class, SharedDataImpl.class).build(SharedDataFactory.class));
        });
    }

    @Test
    public void aCommitReachesAnotherInstanceOnRefresh() {
        // The provider is built by hand, so the injector fills its members before get is called.
        SharedDataProvider provider = new SharedDataProvider(false, "sd", Query.class);
        injector.injectMembers(provider);
        SharedData first = provider.get();
        // Two instances over the same stored data, each with its own view that changes only on
        // refresh.
        SharedData second = provider.get();
        List<ListenerUtils.Change<Integer>> heard = new ArrayList<>();
        // processChanges compares the old and new data for Integer keys of the namespace and
        // reports each change to the list.
        second.registerListener((oldData, newData) -> ListenerUtils.processChanges(oldData, newData, NS, Integer.class, heard::add));

        // The write happens on first, and second sees it only after refreshing. That refresh
        // reports exactly one Added change with new value 9042.
        first.mutationBuilder().put(PORT, 9042).commit();
        second.refresh();
        assertEquals(Integer.valueOf(9042), second.get(PORT));
        assertEquals(1, heard.size());
        assertEquals(ListenerUtils.Operation.Added, heard.get(0).operation());
        assertEquals(Integer.valueOf(9042), heard.get(0).newValue());

        // Committing the same value again must notify neither first (its listener would fail the
        // test) nor second, whose list stays at one change.
        first.registerListener((oldData, newData) -> fail("notified of no change"));
        first.mutationBuilder().put(PORT, 9042).commit();
        second.refresh();
        assertEquals(1, heard.size());
    }

    @Test
    public void aCommitOnAStaleVersionIsRefused() {
        SharedDataFactory factory = injector.getInstance(SharedDataFactory.class);
        // Made directly from the factory under the name "stale"; both instances share that data.
        SharedData first = factory.create(false, "sd", "stale");
        SharedData second = factory.create(false, "sd", "stale");
        // The builder is taken from second before first commits, so it rests on the older version.
        // Its commit is refused, and after a refresh second sees first's value, 2.
        SharedData.MutationBuilder stale = second.mutationBuilder().put(PORT, 1);
        first.mutationBuilder().put(PORT, 2).commit();
        try {
            stale.commit();
            fail();
        } catch (ConcurrentModificationException expected) {
        }
        second.refresh();
        assertEquals(Integer.valueOf(2), second.get(PORT));
    }

    @Test(expected = IllegalArgumentException.class)
    public void aBlankKeyNameIsRefused() {
        // A key name of only whitespace is refused with IllegalArgumentException.
        NS.key(" ", Integer.class);
    }
}
