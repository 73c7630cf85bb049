package com.datastax.bdp.config;

/**
 * Where the node read its two settings files from: the locations that -Ddse.config and -Dcassandra.config give.
 */
public class YamlLocation implements YamlLocationMXBean
{
    public static final String MBEAN_NAME = "com.datastax.bdp:type=YamlLocation";

    /**
     * The location of dse.yaml, or null when the node started without one (every section keeps its default).
     */
    public String getDse()
    {
        return System.getProperty(DseConfig.CONFIG_PROPERTY);
    }

    /**
     * The location of cassandra.yaml; the database reads cassandra.yaml from the class path when the property is unset.
     */
    public String getCassandra()
    {
        return System.getProperty("cassandra.config", "cassandra.yaml");
    }
}
