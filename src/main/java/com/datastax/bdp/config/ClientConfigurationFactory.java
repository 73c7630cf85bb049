/*
 * Provides two ClientConfigurations. getClientConfiguration defers to the Hadoop-backed
 * implementation. getInternalClientConfiguration builds a property map from the running node's
 * database settings and the Kerberos principal in DseConfig, then wraps it in a map-backed
 * configuration. The map uses the key constants of AbstractPropertyBasedClientConfiguration.
 */
package com.datastax.bdp.config;

import com.datastax.bdp.transport.client.HadoopBasedClientConfiguration;
import com.datastax.bdp.transport.client.MapBasedClientConfiguration;
import com.datastax.bdp.util.MapBuilder;

import java.util.HashMap;
import java.util.Map;

import org.apache.cassandra.config.DatabaseDescriptor;
import org.apache.cassandra.config.EncryptionOptions;
import org.apache.cassandra.utils.FBUtilities;
import org.apache.commons.lang.StringUtils;

import static com.datastax.bdp.config.AbstractPropertyBasedClientConfiguration.*;

/**
 * Client configurations: the one a client process reads from its Hadoop settings, and the one the
 * node itself hands to its clients, taken from its own settings.
 */
public class ClientConfigurationFactory
{
    public static ClientConfiguration getClientConfiguration()
    {
        return new HadoopBasedClientConfiguration();
    }

    public static ClientConfiguration getInternalClientConfiguration()
    {
        EncryptionOptions.ClientEncryptionOptions encryption = DatabaseDescriptor.getClientEncryptionOptions();
        Map<String, String> properties = new HashMap<>();
        MapBuilder.putIfNotNull(properties, PARTITIONER, DatabaseDescriptor.getPartitionerName());
        // The node's broadcast RPC address, stored in numeric form.
        MapBuilder.putIfNotNull(properties, HOST, FBUtilities.getBroadcastRpcAddress().getHostAddress());
        // Always written, true or false, from the node's client encryption options.
        properties.put(SSL_ENABLED, String.valueOf(encryption.enabled));
        MapBuilder.putIfNotNull(properties, SSL_TRUSTSTORE_PATH, encryption.truststore);
        MapBuilder.putIfNotNull(properties, SSL_TRUSTSTORE_PASSWORD, encryption.truststore_password);
        MapBuilder.putIfNotNull(properties, SSL_KEYSTORE_PATH, encryption.keystore);
        MapBuilder.putIfNotNull(properties, SSL_KEYSTORE_PASSWORD, encryption.keystore_password);
        // A null cipher-suite array joins to null, so the key is left out.
        MapBuilder.putIfNotNull(properties, SSL_CIPHER_SUITES, StringUtils.join(encryption.cipher_suites, ","));
        // Always written from the database descriptor, so the value reflects the node's setting
        // rather than a client-side default.
        properties.put(THRIFT_FRAMED_TRANSPORT_SIZE, String.valueOf(DatabaseDescriptor.getThriftFramedTransportSize()));
        // Kerberos is on, and the node's scheme, once the settings name a service principal
        String principal = DseConfig.getKerberosServicePrincipal();
        if (principal != null)
        {
            properties.put(KERBEROS_ENABLED, "true");
            properties.put(KERBEROS_DEFAULT_SCHEME, "true");
            properties.put(SERVICE_PRINCIPAL, principal);
        }
        return new MapBasedClientConfiguration(properties, "");
    }
}
