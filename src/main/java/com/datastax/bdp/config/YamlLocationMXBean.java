/*
 * JMX interface exposing two read-only string attributes, Dse and Cassandra.
 */
package com.datastax.bdp.config;

public interface YamlLocationMXBean
{
    String getDse();
    String getCassandra();
}
