package com.datastax.bdp.server;

import java.io.File;
import java.lang.management.ManagementFactory;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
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
        assertEquals(new File("../conf/dse.yaml").toURI().toString(), server.getAttribute(yaml, "Dse"));
        assertEquals(new File("../conf/cassandra.yaml").toURI().toString(), server.getAttribute(yaml, "Cassandra"));
    }
}
