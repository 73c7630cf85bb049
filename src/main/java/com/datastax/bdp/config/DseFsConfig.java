package com.datastax.bdp.config;

/**
 * The dsefs_options section of dse.yaml: whether the node's file system is on (off by default).
 */
public class DseFsConfig
{
    public boolean enabled;

    public static boolean isEnabled()
    {
        return DseConfig.getDseFsConfig().enabled;
    }
}
