package com.datastax.bdp.config;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

/**
 * The node's own settings: the yaml file that -Ddse.config names (conf/dse.yaml for the start command),
 * bound to the snake_case option classes. Without that property every section keeps its default.
 */
public class DseConfig
{
    public static final String CONFIG_PROPERTY = "dse.config";

    private static final Config config = load(System.getProperty(CONFIG_PROPERTY));

    /**
     * The file's layout: one public field a section, named as in the file.
     */
    public static class Config
    {
        /** Gremlin Server's own settings (read as a section by GraphYamlConfigurationReader). */
        public Map<String, Object> gremlin_server;
        /** The graph options of the system context, by name (graph.config.ConfigurationDefinitions). */
        public Map<String, Object> graph;
    }

    public static Map<String, Object> getGraphOptions()
    {
        return config.graph == null ? Collections.emptyMap() : config.graph;
    }

    static Config load(String location)
    {
        if (location == null)
            return new Config();
        try (InputStream in = new URL(location).openStream())
        {
            Config loaded = new Yaml(new Constructor(Config.class)).loadAs(in, Config.class);
            return loaded == null ? new Config() : loaded;
        }
        catch (IOException e)
        {
            throw new RuntimeException("Could not read " + location, e);
        }
    }
}
