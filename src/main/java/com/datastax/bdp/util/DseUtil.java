package com.datastax.bdp.util;

/**
 * Small helpers about the node's environment.
 */
public class DseUtil
{
    /**
     * The Hadoop conf directory of a version: the system property named as its variable, else the
     * environment variable; null when neither is set.
     */
    public static String getHadoopConfigDir(HadoopVersion hadoopVersion)
    {
        String dir = System.getProperty(hadoopVersion.getEnvVar());
        return dir != null ? dir : System.getenv(hadoopVersion.getEnvVar());
    }
}
