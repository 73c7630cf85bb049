package com.datastax.bdp.cassandra.auth;

import java.util.Set;

import org.apache.cassandra.auth.AuthenticatedUser;
import org.apache.cassandra.exceptions.AuthenticationException;

/**
 * Password logins and group lookups against the LDAP servers, with their caches.
 */
public interface LdapManager
{
    AuthenticatedUser authenticate(Credentials credentials) throws AuthenticationException;

    /**
     * The names of the groups that the user or group belongs to, with the groups of those groups
     * when includeInheritedGroups is set.
     */
    Set<String> fetchUserGroups(String name, boolean includeInheritedGroups);

    long getSearchCacheSize();

    long getCredentialsCacheSize();

    void invalidateSearchCacheAll();

    void invalidateSearchCache(String username);

    void invalidateCredentialsCacheAll();

    void invalidateCredentialsCache(String username);
}
