/*
 * Client configuration backed by a private copy of a string map, where every key is looked up
 * under a fixed namespace prefix.
 */
package com.datastax.bdp.transport.client;

import com.datastax.bdp.config.AbstractPropertyBasedClientConfiguration;
import com.datastax.bdp.config.ClientConfiguration;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MapBasedClientConfiguration extends AbstractPropertyBasedClientConfiguration implements ClientConfiguration, Serializable
    {

    private final Map<String, String> properties;
    private final String namespacePrefix;

    public MapBasedClientConfiguration(Map<String, String> properties, String namespacePrefix)
    {
        // The map is copied, so later changes to the caller's map do not show up here.
        this.properties = new HashMap<>(properties);
        this.namespacePrefix = namespacePrefix;
    }

    @Override
    public String get(String key)
    {
        // For example, prefix "x." with key "ssl.enabled" looks up "x.ssl.enabled"; a missing
        // entry gives null.
        return properties.get(namespacePrefix+key);
    }

}
