/*
 * Refused-login exception whose message adds the authorization user only when it differs from the
 * authenticating one.
 */
package com.datastax.bdp.cassandra.auth;

import org.apache.cassandra.exceptions.AuthenticationException;

/**
 * A refused login; the message names the user.
 */
public class DseAuthenticationException extends AuthenticationException
{
    public DseAuthenticationException(String user)
    {
        super("Failed to login as " + user);
    }

    public DseAuthenticationException(String authorizationUser, String authenticationUser)
    {
        // Example: ("bob", "alice") gives "Failed to login as alice on behalf of bob"; (null,
        // "alice") or ("alice", "alice") gives "Failed to login as alice".
        super(authorizationUser == null || authorizationUser.equals(authenticationUser)
              ? "Failed to login as " + authenticationUser
              : String.format("Failed to login as %s on behalf of %s", authenticationUser, authorizationUser));
    }
}
