package com.datastax.bdp.cassandra.auth;

/**
 * Holds the role-management modes.
 */
public class DseRoleManager
{
    /**
     * Where the roles of a user come from: the database's own roles, or the user's LDAP groups.
     */
    public enum RoleManagement
    {
        INTERNAL, LDAP
    }
}
