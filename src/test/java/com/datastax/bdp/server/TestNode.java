package com.datastax.bdp.server;

import com.datastax.bdp.gcore.config.reader.GraphYamlConfigurationReader;
import com.datastax.dse.byos.shade.com.google.inject.Key;

import java.io.File;

import org.apache.tinkerpop.gremlin.driver.Cluster;
import org.apache.tinkerpop.gremlin.server.Settings;

/**
 * The one node of a test JVM (the database is a set of singletons), started on first use and shared
 * by every test that needs it. Loopback only, its data under target/, ports apart from the start command's
 * (-Dtest.storage_port, -Dtest.native_port, -Dtest.rpc_port move them).
 */
public final class TestNode {
    public static final int NATIVE_PORT = Integer.getInteger("test.native_port", 19042);
    public static final int RPC_PORT = Integer.getInteger("test.rpc_port", 19160);
    public static final int GREMLIN_PORT = Integer.getInteger("test.gremlin_port", 18182);

    private static DseDaemon daemon;
    private static Cluster gremlin;

    private TestNode() {
    }

    public static synchronized DseDaemon start() {
        if (daemon == null) {
            File dir = new File("target/node-" + System.currentTimeMillis());
            System.setProperty("cassandra.config", new File(System.getProperty("test.cassandra_yaml", "../conf/cassandra.yaml")).toURI().toString());
            System.setProperty("cassandra.storagedir", dir.getAbsolutePath());
            System.setProperty("cassandra-foreground", "yes");
            System.setProperty("dse.config", new File(System.getProperty("test.dse_yaml", "../conf/dse.yaml")).toURI().toString());
            System.setProperty("cassandra.storage_port", Integer.getInteger("test.storage_port", 17000).toString());
            System.setProperty("cassandra.native_transport_port", String.valueOf(NATIVE_PORT));
            System.setProperty("cassandra.rpc_port", String.valueOf(RPC_PORT));
            DseDaemon node = new DseDaemon(true);
            node.activate();
            daemon = node;
        }
        return daemon;
    }

    /**
     * The object that the started node's injector gives for the type.
     */
    public static <T> T getInstance(Class<T> type) {
        return start().injector.getInstance(type);
    }

    public static <T> T getInstance(Key<T> key) {
        return start().injector.getInstance(key);
    }

    /**
     * The clients of the node's Gremlin Server (the settings of conf/dse.yaml on -Dtest.gremlin_port), which
     * starts on first use.
     */
    public static synchronized Cluster gremlin() {
        if (gremlin == null) {
            DseDaemon node = start();
            Settings settings = Settings.read(new GraphYamlConfigurationReader().getSubsetStream("gremlin_server"));
            settings.port = GREMLIN_PORT;
            node.startGremlinServer(settings);
            gremlin = Cluster.build("127.0.0.1").port(GREMLIN_PORT).create();
        }
        return gremlin;
    }
}
