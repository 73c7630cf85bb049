package com.datastax.bdp.transport.common;

import java.util.Map;

/**
 * Typed reads of a transport option map; the default applies only when the key is absent.
 */
public class OptionReader
{
    private final Map<String, String> options;

    public OptionReader(Map<String, String> options)
    {
        this.options = options;
    }

    public String getString(String key, String defaultValue)
    {
        return options.containsKey(key) ? options.get(key) : defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue)
    {
        return options.containsKey(key) ? Boolean.parseBoolean(options.get(key)) : defaultValue;
    }

    public int getInteger(String key, int defaultValue)
    {
        return options.containsKey(key) ? Integer.parseInt(options.get(key).trim()) : defaultValue;
    }

    /**
     * A comma-separated list; each element is trimmed.
     */
    public String[] getStrings(String key, String[] defaultValue)
    {
        return options.containsKey(key) ? options.get(key).trim().split("\\s*,\\s*") : defaultValue;
    }
}
