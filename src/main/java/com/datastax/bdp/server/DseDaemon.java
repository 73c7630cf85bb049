package com.datastax.bdp.server;

import com.datastax.bdp.gcore.config.reader.GraphYamlConfigurationReader;
import com.datastax.bdp.gcore.context.Context;
import com.datastax.bdp.gcore.context.SystemContext;
import com.datastax.bdp.gcore.context.identifiers.SystemIdentifier;
import com.datastax.bdp.gcore.inject.HostId;
import com.datastax.bdp.gcore.time.TimeProvider;
import com.datastax.dse.byos.shade.com.google.inject.AbstractModule;
import com.datastax.dse.byos.shade.com.google.inject.Guice;
import com.datastax.dse.byos.shade.com.google.inject.Injector;
import com.datastax.dse.byos.shade.com.google.inject.Key;
import com.datastax.dse.byos.shade.com.google.inject.Provides;
import com.datastax.dse.byos.shade.com.google.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import javax.management.ObjectName;

import org.apache.cassandra.db.SystemKeyspace;
import org.apache.cassandra.service.CassandraDaemon;
import org.apache.cassandra.utils.FBUtilities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The node: starts the database in this process, then the project's own components.
 */
public class DseDaemon extends CassandraDaemon implements DseDaemonMXBean {
    private static final Logger logger = LoggerFactory.getLogger(DseDaemon.class);
    public static final String MBEAN_NAME = "com.datastax.bdp:type=DseDaemon";

    private static volatile boolean systemSchemaSetup;
    private volatile boolean startupFinished;
    Injector injector;

    /**
     * @param runManaged true when the caller manages this process (tests): failures throw instead of exiting
     */
    public DseDaemon(boolean runManaged) {
        super(runManaged);
    }

    public static boolean isSystemSchemaSetup() {
        return systemSchemaSetup;
    }

    public static void main(String[] args) {
        new DseDaemon(false).activate();
    }

    @Override
    protected void setup() {
        try {
            ManagementFactory.getPlatformMBeanServer().registerMBean(this, new ObjectName(MBEAN_NAME));
        } catch (Exception e) {
            throw new RuntimeException("Could not register " + MBEAN_NAME, e);
        }
        super.setup();
        injector = Guice.createInjector(systemModule());
        systemSchemaSetup = true;
        logger.info("Node setup done");
    }

    @Override
    public void start() {
        super.start();
        SystemIdentifier system = injector.getInstance(SystemIdentifier.class);
        system.setHostId(injector.getInstance(Key.get(UUID.class, HostId.class)));
        logger.info("System identifier (the host id): {}", system);
        startupFinished = true;
    }

    /**
     * The system-level pieces: one clock, settings context and identity for the node.
     */
    private static AbstractModule systemModule() {
        return new AbstractModule() {
            @Override
            protected void configure() {
                bind(TimeProvider.class).in(Singleton.class);
                bind(SystemContext.class).in(Singleton.class);
                bind(Context.class).to(SystemContext.class);
                bind(SystemIdentifier.class).in(Singleton.class);
                bind(GraphYamlConfigurationReader.class).in(Singleton.class);
            }

            @Provides
            @HostId
            UUID hostId() {
                return SystemKeyspace.getLocalHostId();
            }
        };
    }

    @Override
    public void stop() {
        startupFinished = false;
        super.stop();
    }

    @Override
    public String getReleaseVersion() {
        try (InputStream in = DseDaemon.class.getResourceAsStream("version.properties")) {
            Properties properties = new Properties();
            if (in != null) {
                properties.load(in);
            }
            return properties.getProperty("version", FBUtilities.getReleaseVersionString());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean getStartupFinished() {
        return startupFinished;
    }

    @Override
    public boolean isKerberosEnabled() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getKerberosPrincipal() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String repairCfs(String filesystem) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String checkCfs(String filesystem) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void rebuildSecondaryIndexes(String ks, String cf, List<String> indexes) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<List<String>> getSplits(String keyspace, String cfName, int splitSize, String startToken, String endToken) {
        throw new UnsupportedOperationException();
    }
}
