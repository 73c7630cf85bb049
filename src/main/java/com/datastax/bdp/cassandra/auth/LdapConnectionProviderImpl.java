/*
 * Tries the configured LDAP servers in list order and returns the first connection whose connect()
 * succeeds. Each connection is new and carries the search DN and password as bind credentials. A
 * server that refuses or throws has its connection closed before the next is tried. When none
 * answers, the first LdapException seen is rethrown, or a new one naming the list if no attempt
 * threw.
 */
package com.datastax.bdp.cassandra.auth;

import com.datastax.bdp.config.LdapConfig;
import com.datastax.dse.byos.shade.com.google.common.net.HostAndPort;

import java.io.IOException;

import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.ldap.client.api.LdapConnection;
import org.apache.directory.ldap.client.api.LdapConnectionConfig;
import org.apache.directory.ldap.client.api.LdapNetworkConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A new connection to the first configured server that answers, set up with the search DN and
 * password for the no-argument bind.
 */
public class LdapConnectionProviderImpl implements LdapConnectionProvider
{
    private static final Logger logger = LoggerFactory.getLogger(LdapConnectionProviderImpl.class);
    /**
     * Used for server entries written without a port, e.g. "ldap1" connects to ldap1:389.
     */
    private static final int DEFAULT_PORT = 389;

    private final LdapConfig.ConnectionConfig config;

    public LdapConnectionProviderImpl(LdapConfig.ConnectionConfig config)
    {
        this.config = config;
    }

    @Override
    public LdapConnection getConnection() throws LdapException
    {
        LdapException failure = null;
        for (HostAndPort server : config.servers)
        {
            LdapConnectionConfig connectionConfig = new LdapConnectionConfig();
            connectionConfig.setLdapHost(server.getHostText());
            connectionConfig.setLdapPort(server.getPortOrDefault(DEFAULT_PORT));
            connectionConfig.setName(config.searchDn);
            connectionConfig.setCredentials(config.searchPassword);
            LdapNetworkConnection connection = new LdapNetworkConnection(connectionConfig);
            try
            {
                if (connection.connect())
                    return connection;
            }
            catch (LdapException e)
            {
                logger.debug("Could not connect to LDAP server {}: {}", server, e.getMessage());
                // Keeps only the first error, so the exception thrown at the end describes the
                // earliest server that failed with one.
                failure = failure == null ? e : failure;
            }
            try
            {
                // Reached both when connect() returned false and when it threw, so no failed
                // connection is left open.
                connection.close();
            }
            catch (IOException e)
            {
                logger.trace("Failed to close connection to {}", server, e);
            }
        }
        // An empty server list also ends here, with the new exception.
        throw failure != null ? failure : new LdapException("No reachable LDAP server in " + config.servers);
    }
}
