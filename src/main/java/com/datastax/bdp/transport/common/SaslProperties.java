package com.datastax.bdp.transport.common;

import com.datastax.bdp.config.ClientConfiguration;

import java.util.HashMap;
import java.util.Map;

import javax.security.sasl.Sasl;

/**
 * The SASL properties that client transports pass to the SASL mechanism.
 */
public class SaslProperties
{
    private static final String SASL_PREFIX = "javax.security.sasl.";

    /**
     * A new modifiable map: authentication only (no integrity or privacy layer), server authenticated.
     */
    public static Map<String, String> defaultProperties(ClientConfiguration clientConf)
    {
        Map<String, String> properties = new HashMap<>();
        properties.put(Sasl.QOP, "auth");
        properties.put(Sasl.SERVER_AUTH, "true");
        return properties;
    }

    /**
     * Copies the SASL properties (javax.security.sasl.*) among the given options.
     */
    public static void copyProperties(Map<String, String> from, Map<String, String> to)
    {
        for (Map.Entry<String, String> entry : from.entrySet())
        {
            if (entry.getKey().startsWith(SASL_PREFIX))
                to.put(entry.getKey(), entry.getValue());
        }
    }
}
