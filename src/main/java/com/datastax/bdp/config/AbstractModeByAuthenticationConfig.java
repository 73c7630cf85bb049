package com.datastax.bdp.config;

import com.datastax.bdp.cassandra.auth.DseRoleManager;

import javax.annotation.Nullable;

/**
 * The role-management mode for each authentication scheme; null where none is set.
 */
public abstract class AbstractModeByAuthenticationConfig
{
    @Nullable
    public abstract DseRoleManager.RoleManagement internal();

    @Nullable
    public abstract DseRoleManager.RoleManagement ldap();

    @Nullable
    public abstract DseRoleManager.RoleManagement kerberos();
}
