package com.datastax.bdp.util;

/**
 * The Hadoop versions that clients use, each with the environment variable naming its conf directory.
 */
public enum HadoopVersion
{
    HADOOP2("HADOOP_CONF_DIR");

    private final String envVar;

    HadoopVersion(String envVar)
    {
        this.envVar = envVar;
    }

    public String getEnvVar()
    {
        return envVar;
    }
}
