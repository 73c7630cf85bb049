/*
 * Starts the shared test node and checks what it reports over the platform MBean server: that
 * start-up finished, a release version equal to the build's project.version property, a set-up
 * system schema, and the URIs of the two YAML files it loaded. It then reads back the Hadoop
 * client settings file that the node wrote into HADOOP_CONF_DIR during start-up.
 */
package com.datastax.bdp.server;

import com.datastax.bdp.config.AbstractPropertyBasedClientConfiguration;
import com.datastax.bdp.hadoop.mapred.CassandraJobConf;

import java.io.File;
import java.lang.management.ManagementFactory;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DseDaemonTest {
    @Test
    public void nodeStartsAndReportsOverJmx() throws Exception {
        TestNode.start();
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName name = new ObjectName(DseDaemon.MBEAN_NAME);
        assertEquals(true, server.getAttribute(name, "StartupFinished"));
        assertEquals(System.getProperty("project.version"), server.getAttribute(name, "ReleaseVersion"));
        assertTrue(DseDaemon.isSystemSchemaSetup());
        ObjectName yaml = new ObjectName("com.datastax.bdp:type=YamlLocation");
        // The expected URIs are built from the same default paths that TestNode passes to the node
        // when no test.dse_yaml or test.cassandra_yaml property overrides them.
        assertEquals(new File("../conf/dse.yaml").toURI().toString(), server.getAttribute(yaml, "Dse"));
        assertEquals(new File("../conf/cassandra.yaml").toURI().toString(), server.getAttribute(yaml, "Cassandra"));
        // the Hadoop client settings written at start: no Kerberos on this node
        Configuration core = new Configuration(false);
        // Only this file is loaded (false skips Hadoop's defaults), so a null security property
        // below means the node wrote none.
        core.addResource(new Path(System.getProperty("HADOOP_CONF_DIR"), CassandraJobConf.DSE_CORE_DEFAULTS_XML));
        assertEquals("127.0.0.1", core.get(AbstractPropertyBasedClientConfiguration.HOST));
        assertNull(core.get(CassandraJobConf.SECURITY_AUTHENTICATION_PROPERTY));
        assertEquals("false", core.get(AbstractPropertyBasedClientConfiguration.KERBEROS_ENABLED));
    }
}
