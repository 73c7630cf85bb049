package com.datastax.bdp.cassandra.auth;

/**
 * The scheme that a login used.
 */
public enum AuthenticationScheme
{
    LDAP
}
