/*
 * Checks how client settings are written as Hadoop XML files into the directory named by the
 * HADOOP_CONF_DIR system property, and how a job's Configuration and system properties combine
 * into client settings. Each test writes into a fresh temporary folder and reads the result back
 * through a Configuration that loads only that one file. The @After hook clears the property so
 * that no test depends on the order the tests run in.
 */
package com.datastax.bdp.hadoop.mapred;

import com.datastax.bdp.config.AbstractPropertyBasedClientConfiguration;
import com.datastax.bdp.transport.client.HadoopBasedClientConfiguration;
import com.datastax.bdp.transport.client.MapBasedClientConfiguration;

import java.io.File;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * In a JVM without a node, as a Hadoop client runs (see server/pom.xml).
 */
public class CassandraJobConfTest
{
    /**
     * JUnit creates a new folder for each test method and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void clear()
    {
        // The test that expects a missing conf directory relies on this property being absent.
        System.clearProperty("HADOOP_CONF_DIR");
    }

    private Configuration written(String file)
    {
        // Passing false skips Hadoop's default resources, so get() and size() see only what the
        // written file holds.
        Configuration conf = new Configuration(false);
        conf.addResource(new Path(new File(folder.getRoot(), file).getPath()));
        return conf;
    }

    @Test
    public void writesTheClientConfigFiles() throws Exception
    {
        System.setProperty("HADOOP_CONF_DIR", folder.getRoot().getPath());
        Map<String, String> settings = new HashMap<>();
        settings.put("p.cassandra.host", "127.0.0.1");
        settings.put("p.cassandra.partitioner", "org.apache.cassandra.dht.Murmur3Partitioner");
        CassandraJobConf.writeDseHadoopConfig(new MapBasedClientConfiguration(settings, "p."), false);

        Configuration core = written(CassandraJobConf.DSE_CORE_DEFAULTS_XML);
        assertEquals("cfs://127.0.0.1/", core.get(CassandraJobConf.FS_DEFAULTFS_PROPERTY));
        assertEquals("org.apache.cassandra.dht.Murmur3Partitioner", core.get(CassandraJobConf.CASSANDRA_INPUT_PARTITIONER_CLASS_PROPERTY));
        // the client settings written there read back as the same configuration
        assertEquals(InetAddress.getByName("127.0.0.1"), new HadoopBasedClientConfiguration(core).getCassandraHost());
        // 16 * 1024 * 1024 = 16777216 is the frame size expected when the map sets none.
        assertEquals(String.valueOf(16 * 1024 * 1024), core.get(AbstractPropertyBasedClientConfiguration.THRIFT_FRAMED_TRANSPORT_SIZE));
        // With neither SSL nor Kerberos set, the mapred defaults file is written with no
        // properties at all.
        assertEquals(0, written(CassandraJobConf.DSE_MAPRED_DEFAULTS_XML).size());

        settings.put("p.cassandra.ssl.enabled", "true");
        settings.put("p.cassandra.ssl.truststore.path", "/etc/ts.jks");
        settings.put("p.cassandra.kerberos.enabled", "true");
        // In the written file the host part of this principal becomes _HOST:
        // "dse/node1.example@EXAMPLE" is read back as "dse/_HOST@EXAMPLE".
        settings.put("p.cassandra.kerberos.service_principal", "dse/node1.example@EXAMPLE");
        // The second call writes into the same folder and replaces both files; true switches the
        // default file system scheme to dsefs.
        CassandraJobConf.writeDseHadoopConfig(new MapBasedClientConfiguration(settings, "p."), true);
        assertEquals("dsefs://127.0.0.1/", written(CassandraJobConf.DSE_CORE_DEFAULTS_XML).get(CassandraJobConf.FS_DEFAULTFS_PROPERTY));
        Configuration mapred = written(CassandraJobConf.DSE_MAPRED_DEFAULTS_XML);
        assertEquals("/etc/ts.jks", mapred.get(CassandraJobConf.OUTPUT_NATIVE_SSL_TRUST_STORE_PATH));
        assertEquals("dse/_HOST@EXAMPLE", mapred.get(CassandraJobConf.RM_PRINCIPAL));
    }

    @Test
    public void withoutAConfDirNothingIsWritten()
    {
        try
        {
            CassandraJobConf.writeDseHadoopConfig(new MapBasedClientConfiguration(new HashMap<>(), ""), false);
            fail();
        }
        catch (RuntimeException e)
        {
            // The writer wraps the failure, so the message checked is that of the cause.
            assertTrue(e.getCause().getMessage().startsWith("Hadoop conf directory not found"));
        }
    }

    @Test
    public void systemPropertiesWinOverTheJobConf()
    {
        Configuration conf = new Configuration(false);
        conf.set("cassandra.host", "10.0.0.5");
        conf.set("cassandra.partitioner", "P1");
        // The partitioner is set both in the job conf and as a system property, and the system
        // property's value "P2" wins, while the host comes from the conf.
        System.setProperty("cassandra.partitioner", "P2");
        try
        {
            HadoopBasedClientConfiguration config = new HadoopBasedClientConfiguration(conf);
            assertEquals("P2", config.getPartitionerClassName());
            assertEquals("10.0.0.5", config.getCassandraHost().getHostAddress());
            assertEquals("true", new CassandraJobConf(conf).get(CassandraJobConf.INTERNAL_PROPERTY));
        }
        finally
        {
            // Cleared in finally so the override cannot leak into other tests in the same JVM.
            System.clearProperty("cassandra.partitioner");
        }
    }
}
