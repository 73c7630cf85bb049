package com.datastax.bdp.config;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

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
        public DseFsConfig dsefs_options = new DseFsConfig();
    }

    public static DseFsConfig getDseFsConfig()
    {
        return config.dsefs_options;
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
