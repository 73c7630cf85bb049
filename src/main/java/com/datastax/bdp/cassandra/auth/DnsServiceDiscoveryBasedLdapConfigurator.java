/*
 * Holds one process-wide instance built from the LDAP DNS service discovery config and uses it to
 * point an Ldap object at discovered servers. When discovery is off, the wrapped configurator is
 * null and maybeConfigure does nothing. Otherwise each call replaces any earlier listener with one
 * that rebuilds the LDAP connection config with the new server list.
 */
package com.datastax.bdp.cassandra.auth;

import com.datastax.bdp.config.DseConfig;
import com.datastax.bdp.config.LdapConfig;

import java.util.List;

public class DnsServiceDiscoveryBasedLdapConfigurator
{
    public static final DnsServiceDiscoveryBasedLdapConfigurator instance = new DnsServiceDiscoveryBasedLdapConfigurator(
    DnsServiceDiscoveryBasedConfigurator.build(DseConfig.getLdapDnsServiceDiscoveryConfig()));

    private final DnsServiceDiscoveryBasedConfigurator configurator;

    private DnsServiceDiscoveryBasedLdapConfigurator(DnsServiceDiscoveryBasedConfigurator configurator)
    {
        this.configurator = configurator;
    }

    public void maybeConfigure(Ldap ldap)
    {
        if (configurator != null)
        {
            // Always unregister any previous listener first
            configurator.unregisterListener();
            configurator.registerListener((servers) -> {
                // The config is read again on every notification, so only the server list changes
                // and other current settings are kept.
                LdapConfig config = ldap.getConfig();
                ldap.setupWith(config.withConnectionConfig(config.connectionConfig.withServers(servers)), false);
            });
        }
    }
}
