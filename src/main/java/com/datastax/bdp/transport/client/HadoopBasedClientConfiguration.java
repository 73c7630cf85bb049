package com.datastax.bdp.transport.client;

import com.datastax.bdp.config.AbstractPropertyBasedClientConfiguration;
import com.datastax.bdp.config.ClientConfiguration;
import com.datastax.bdp.hadoop.mapred.CassandraJobConf;

import org.apache.hadoop.conf.Configuration;

/**
 * Reads client settings by key from a Hadoop configuration wrapped in CassandraJobConf.
 */
public class HadoopBasedClientConfiguration extends AbstractPropertyBasedClientConfiguration implements ClientConfiguration
{

    private final CassandraJobConf conf;

    /**
     * Create a default instance
     */
    public HadoopBasedClientConfiguration()
    {
        this.conf = new CassandraJobConf();
    }

    /**
     * Create a new instance using values from the passed Hadoop configuration
     * @param conf Hadoop configuration instance
     */
    public HadoopBasedClientConfiguration(Configuration conf)
    {
        // The given configuration is wrapped in a CassandraJobConf rather than being read
        // directly.
        this.conf = new CassandraJobConf(conf);
    }

    @Override
    public String get(String key)
    {
        return conf.get(key);
    }

}
