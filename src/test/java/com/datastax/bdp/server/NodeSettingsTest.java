/*
 * Starts the node with the Kerberos and Spark settings given to this JVM and checks through the
 * MXBean proxy that Kerberos is on and that the principal is built from the broadcast address's
 * host name. It then checks what start-up produced: the Spark rollup table in dse_perf, and Hadoop
 * client files in HADOOP_CONF_DIR that name Kerberos and the principal with its host part
 * replaced.
 */
package com.datastax.bdp.server;

import com.datastax.bdp.config.AbstractPropertyBasedClientConfiguration;
import com.datastax.bdp.hadoop.mapred.CassandraJobConf;
import com.datastax.bdp.spark.metrics.SparkApplicationInfoWriter$;

import java.lang.management.ManagementFactory;
import javax.management.JMX;
import javax.management.ObjectName;

import org.apache.cassandra.config.Schema;
import org.apache.cassandra.utils.FBUtilities;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The node's operations on a Spark node with Kerberos settings (src/test/resources/dse-spark-kerberos.yaml;
 * a JVM of its own, see server/pom.xml).
 */
public class NodeSettingsTest {
    @Test
    public void sparkNodeWithKerberos() throws Exception {
        TestNode.start();
        DseDaemonMXBean node = JMX.newMXBeanProxy(ManagementFactory.getPlatformMBeanServer(), new ObjectName(DseDaemon.MBEAN_NAME), DseDaemonMXBean.class);
        assertTrue(node.isKerberosEnabled());
        assertEquals("node/" + FBUtilities.getBroadcastAddress().getCanonicalHostName().toLowerCase() + "@EXAMPLE.COM", node.getKerberosPrincipal());
        // the rollup plugin set up its table at start
        assertNotNull(Schema.instance.getCFMetaData("dse_perf", SparkApplicationInfoWriter$.TABLE));
        // the Hadoop client settings written at start name Kerberos and the principal
        Configuration core = new Configuration(false);
        core.addResource(new Path(System.getProperty("HADOOP_CONF_DIR"), CassandraJobConf.DSE_CORE_DEFAULTS_XML));
        assertEquals("kerberos", core.get(CassandraJobConf.SECURITY_AUTHENTICATION_PROPERTY));
        // In the written files the host part is _HOST instead of this node's name.
        assertEquals("node/_HOST@EXAMPLE.COM", core.get(AbstractPropertyBasedClientConfiguration.SERVICE_PRINCIPAL));
        Configuration mapred = new Configuration(false);
        mapred.addResource(new Path(System.getProperty("HADOOP_CONF_DIR"), CassandraJobConf.DSE_MAPRED_DEFAULTS_XML));
        // The mapred file names the same principal pattern for the resource manager.
        assertEquals("node/_HOST@EXAMPLE.COM", mapred.get(CassandraJobConf.RM_PRINCIPAL));
    }
}
