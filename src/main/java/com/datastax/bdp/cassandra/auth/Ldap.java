package com.datastax.bdp.cassandra.auth;

import com.datastax.bdp.config.LdapConfig;

/**
 * The node's LDAP logins and group lookups: holds the current settings and the manager built from
 * them, rebuilt when DNS discovery finds other servers.
 */
public class Ldap
{
    private volatile LdapConfig config;
    private volatile LdapManager manager;

    public Ldap(LdapConfig config)
    {
        setupWith(config, true);
    }

    public LdapConfig getConfig()
    {
        return config;
    }

    public LdapManager getManager()
    {
        return manager;
    }

    /**
     * Builds a new manager (with empty caches) for the settings; with runDnsDiscovery, the servers
     * found by DNS SRV then replace the configured ones, when the node's settings ask for it.
     */
    public void setupWith(LdapConfig config, boolean runDnsDiscovery)
    {
        this.manager = new LdapManagerImpl(new LdapConnectionProviderImpl(config.connectionConfig), config.searchConfig);
        this.config = config;
        if (runDnsDiscovery)
            DnsServiceDiscoveryBasedLdapConfigurator.instance.maybeConfigure(this);
    }
}
