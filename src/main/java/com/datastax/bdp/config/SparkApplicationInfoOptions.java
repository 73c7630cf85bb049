package com.datastax.bdp.config;

/**
 * The Spark application-info performance object.
 */
public class SparkApplicationInfoOptions
{
    public boolean enabled;
}
