package com.datastax.bdp.config;

import java.time.Duration;

/**
 * Finding servers by the DNS SRV records of a name.
 */
public class DnsServiceDiscoveryConfig
{
    /**
     * The name whose SRV records list the servers, e.g. _ldap._tcp.example.com; null turns discovery off.
     */
    public final String fqdn;
    public final Duration lookupTimeout;
    /**
     * How long the last records are kept when a lookup fails; zero keeps none.
     */
    public final Duration retentionDuration;
    /**
     * Zero means a single lookup, with no later updates.
     */
    public final Duration pollingInterval;

    public DnsServiceDiscoveryConfig(String fqdn, Duration lookupTimeout, Duration retentionDuration, Duration pollingInterval)
    {
        this.fqdn = fqdn;
        this.lookupTimeout = lookupTimeout;
        this.retentionDuration = retentionDuration;
        this.pollingInterval = pollingInterval;
    }
}
