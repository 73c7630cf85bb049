package com.datastax.bdp.config;

/**
 * Mode by authentication setting that defines role management mode in the corresponding scenaria
 */
public class ModeByAuthenticationOptions
{
    /**
     * Raw text per mode, resolved to RoleManagement enum values by the resolver.
     */
    public String internal;
    public String ldap;
    public String kerberos;
}
