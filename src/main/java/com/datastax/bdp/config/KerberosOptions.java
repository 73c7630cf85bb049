package com.datastax.bdp.config;

/**
 * Kerberos options: Kerberos is on when a service principal is named.
 */
public class KerberosOptions
{
    /**
     * May hold _HOST, which stands for this node's host name.
     */
    public String service_principal;
}
