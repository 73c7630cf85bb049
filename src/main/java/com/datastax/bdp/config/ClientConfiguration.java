package com.datastax.bdp.config;

import java.net.InetAddress;

/**
 * The node's settings as a client (a Hadoop job, a driver) sees them.
 */
public interface ClientConfiguration
{
    String getPartitionerClassName();

    InetAddress getCassandraHost();

    boolean isKerberosEnabled();

    /**
     * Whether Kerberos is the default authentication scheme of the node.
     */
    boolean isKerberosDefaultScheme();

    KerberosServicePrincipal getDseServicePrincipal();

    boolean isSslEnabled();

    String getSslTruststorePath();

    String getSslTruststorePassword();

    String getSslKeystorePath();

    String getSslKeystorePassword();

    String[] getCipherSuites();

    /**
     * In bytes.
     */
    int getThriftFramedTransportSize();
}
