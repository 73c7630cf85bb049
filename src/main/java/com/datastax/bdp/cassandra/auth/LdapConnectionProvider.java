package com.datastax.bdp.cassandra.auth;

import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.ldap.client.api.LdapConnection;

/**
 * Opens connections to the LDAP servers; the caller closes each one.
 */
public interface LdapConnectionProvider
{
    LdapConnection getConnection() throws LdapException;
}
