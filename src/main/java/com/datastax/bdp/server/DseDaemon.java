package com.datastax.bdp.server;

import com.datastax.bdp.hadoop.mapred.CassandraJobConf;
import com.datastax.bdp.util.DseUtil;
import com.datastax.bdp.util.HadoopVersion;
import com.datastax.dse.byos.shade.com.google.inject.Guice;
import com.datastax.dse.byos.shade.com.google.inject.Injector;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Properties;
import javax.management.ObjectName;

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
    private Injector injector;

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
        injector = Guice.createInjector();
        systemSchemaSetup = true;
        logger.info("Node setup done");
    }

    @Override
    public void start() {
        super.start();
        if (DseUtil.getHadoopConfigDir(HadoopVersion.HADOOP2) != null) {
            CassandraJobConf.writeDseHadoopConfig();
        }
        startupFinished = true;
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
