/*
 * Implements ClientConfiguration on top of one abstract lookup, get(key), which subclasses back
 * with their own property source. Each getter reads one key and parses it. A missing key gives
 * null for strings and false for booleans, because Boolean.parseBoolean(null) is false. For the
 * Thrift frame size, a missing key gives the default. configAsMap works the other way for any
 * ClientConfiguration, writing its values under the same keys that get reads.
 */
package com.datastax.bdp.config;

import com.datastax.bdp.util.MapBuilder;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * A client configuration read key by key from properties; configAsMap writes the same keys back.
 */
public abstract class AbstractPropertyBasedClientConfiguration implements ClientConfiguration
{
    public static final String PARTITIONER = "cassandra.partitioner";
    public static final String HOST = "cassandra.host";
    public static final String KERBEROS_ENABLED = "cassandra.kerberos.enabled";
    public static final String KERBEROS_DEFAULT_SCHEME = "cassandra.kerberos.default_scheme";
    public static final String SERVICE_PRINCIPAL = "cassandra.kerberos.service_principal";
    public static final String SSL_ENABLED = "cassandra.ssl.enabled";
    public static final String SSL_TRUSTSTORE_PATH = "cassandra.ssl.truststore.path";
    public static final String SSL_TRUSTSTORE_PASSWORD = "cassandra.ssl.truststore.password";
    public static final String SSL_KEYSTORE_PATH = "cassandra.ssl.keystore.path";
    public static final String SSL_KEYSTORE_PASSWORD = "cassandra.ssl.keystore.password";
    public static final String SSL_CIPHER_SUITES = "cassandra.ssl.cipher_suites";
    public static final String THRIFT_FRAMED_TRANSPORT_SIZE = "cassandra.thrift.framed.size";

    /**
     * 16 * 1024 * 1024 = 16777216 bytes, used only when the frame-size key is absent.
     */
    public static final int DEFAULT_THRIFT_FRAMED_TRANSPORT_SIZE = 16 * 1024 * 1024;

    /**
     * The getters below treat a null result as an unset key.
     */
    public abstract String get(String key);

    public String getPartitionerClassName()
    {
        return get(PARTITIONER);
    }

    /**
     * The loopback address when no host is set.
     */
    public InetAddress getCassandraHost()
    {
        try
        {
            // A name that does not resolve surfaces as an unchecked RuntimeException wrapping the
            // UnknownHostException.
            return InetAddress.getByName(get(HOST));
        }
        catch (UnknownHostException e)
        {
            throw new RuntimeException(e);
        }
    }

    public boolean isKerberosEnabled()
    {
        // Any value other than "true" (case ignored), including null, reads as false; the same
        // holds for the other boolean getters.
        return Boolean.parseBoolean(get(KERBEROS_ENABLED));
    }

    public boolean isKerberosDefaultScheme()
    {
        return Boolean.parseBoolean(get(KERBEROS_DEFAULT_SCHEME));
    }

    public KerberosServicePrincipal getDseServicePrincipal()
    {
        String principal = get(SERVICE_PRINCIPAL);
        return principal == null ? null : new KerberosServicePrincipal(principal);
    }

    public boolean isSslEnabled()
    {
        return Boolean.parseBoolean(get(SSL_ENABLED));
    }

    public String getSslTruststorePath()
    {
        return get(SSL_TRUSTSTORE_PATH);
    }

    public String getSslTruststorePassword()
    {
        return get(SSL_TRUSTSTORE_PASSWORD);
    }

    public String getSslKeystorePath()
    {
        return get(SSL_KEYSTORE_PATH);
    }

    public String getSslKeystorePassword()
    {
        return get(SSL_KEYSTORE_PASSWORD);
    }

    public String[] getCipherSuites()
    {
        String suites = get(SSL_CIPHER_SUITES);
        // StringUtils.split treats adjacent commas as one separator, so "a,,b" gives [a, b]; an
        // unset key gives null rather than an empty array.
        return suites == null ? null : StringUtils.split(suites, ',');
    }

    public int getThriftFramedTransportSize()
    {
        String size = get(THRIFT_FRAMED_TRANSPORT_SIZE);
        // A non-numeric value throws NumberFormatException instead of falling back to the default.
        return size == null ? DEFAULT_THRIFT_FRAMED_TRANSPORT_SIZE : Integer.parseInt(size);
    }

    /**
     * The settings of a configuration under the keys that get reads.
     */
    public static Map<String, String> configAsMap(ClientConfiguration config)
    {
        Map<String, String> map = new HashMap<>();
        MapBuilder.putIfNotNull(map, PARTITIONER, config.getPartitionerClassName());
        MapBuilder.putIfNotNull(map, HOST, config.getCassandraHost().getHostAddress());
        // Booleans and the frame size are always written, even when they hold false or the
        // default.
        map.put(KERBEROS_ENABLED, String.valueOf(config.isKerberosEnabled()));
        map.put(KERBEROS_DEFAULT_SCHEME, String.valueOf(config.isKerberosDefaultScheme()));
        if (config.getDseServicePrincipal() != null)
            map.put(SERVICE_PRINCIPAL, config.getDseServicePrincipal().toString());
        map.put(SSL_ENABLED, String.valueOf(config.isSslEnabled()));
        MapBuilder.putIfNotNull(map, SSL_TRUSTSTORE_PATH, config.getSslTruststorePath());
        MapBuilder.putIfNotNull(map, SSL_TRUSTSTORE_PASSWORD, config.getSslTruststorePassword());
        MapBuilder.putIfNotNull(map, SSL_KEYSTORE_PATH, config.getSslKeystorePath());
        MapBuilder.putIfNotNull(map, SSL_KEYSTORE_PASSWORD, config.getSslKeystorePassword());
        // StringUtils.join returns null for a null array, so a configuration without cipher suites
        // leaves the key out rather than writing an empty string.
        MapBuilder.putIfNotNull(map, SSL_CIPHER_SUITES, StringUtils.join(config.getCipherSuites(), ","));
        map.put(THRIFT_FRAMED_TRANSPORT_SIZE, String.valueOf(config.getThriftFramedTransportSize()));
        return map;
    }
}
