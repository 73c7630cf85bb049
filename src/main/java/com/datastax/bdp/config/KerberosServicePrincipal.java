package com.datastax.bdp.config;

/**
 * A Kerberos service principal, service/host@REALM.
 */
public class KerberosServicePrincipal
{
    private final String principal;

    public KerberosServicePrincipal(String principal)
    {
        this.principal = principal;
    }

    /**
     * The principal with its host replaced by Hadoop's _HOST placeholder.
     */
    public String asPattern()
    {
        return principal.replaceFirst("/[^/@]*", "/_HOST");
    }

    @Override
    public String toString()
    {
        return principal;
    }
}
