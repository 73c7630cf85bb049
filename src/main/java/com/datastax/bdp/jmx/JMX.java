package com.datastax.bdp.jmx;

import java.lang.management.ManagementFactory;
import java.util.Hashtable;
import java.util.Map;
import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Registers the node's MBeans on the platform MBean server, under the node's domain.
 */
public class JMX
{
    public static final String DOMAIN = "com.datastax.bdp";

    /**
     * The part of the node an MBean belongs to (its type key).
     */
    public enum Type
    {
        GRAPH("graph");

        private final String name;

        Type(String name)
        {
            this.name = name;
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    /**
     * Registers the MBean as DOMAIN:type=TYPE plus the given keys; one already there under that name
     * is replaced.
     */
    public static ObjectName registerMBean(Object mbean, Type type, Map<String, String> keys)
    {
        try
        {
            Hashtable<String, String> properties = new Hashtable<>(keys);
            properties.put("type", type.toString());
            ObjectName name = new ObjectName(DOMAIN, properties);
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            if (server.isRegistered(name))
                server.unregisterMBean(name);
            server.registerMBean(mbean, name);
            return name;
        }
        catch (JMException e)
        {
            throw new RuntimeException("Could not register " + mbean, e);
        }
    }
}
