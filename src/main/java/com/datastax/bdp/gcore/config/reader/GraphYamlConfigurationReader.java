package com.datastax.bdp.gcore.config.reader;

import com.datastax.bdp.config.DseConfig;
import com.datastax.dse.byos.shade.com.google.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

/**
 * Reads sections of the node's settings file, each as a yaml document of its own.
 */
public class GraphYamlConfigurationReader
{
    private final String location;

    @Inject
    public GraphYamlConfigurationReader()
    {
        this(System.getProperty(DseConfig.CONFIG_PROPERTY));
    }

    /**
     * @param location the settings file's URL; null for none
     */
    public GraphYamlConfigurationReader(String location)
    {
        this.location = location;
    }

    /**
     * @return the section as yaml, or null when the file or the section is absent
     */
    public InputStream getSubsetStream(String section)
    {
        if (location == null)
            return null;
        try (InputStream in = new URL(location).openStream())
        {
            Object settings = new Yaml().load(in);
            Object subset = settings instanceof Map ? ((Map<?, ?>) settings).get(section) : null;
            return subset == null ? null : new ByteArrayInputStream(new Yaml().dump(subset).getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            throw new RuntimeException("Could not read " + location, e);
        }
    }
}
