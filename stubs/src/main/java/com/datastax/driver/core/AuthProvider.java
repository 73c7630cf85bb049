/*
 * Stand-in for the client driver's authentication provider (the driver can't be had here).
 * Only the members that the project's code and the stand-in's connection use.
 */
package com.datastax.driver.core;

import java.net.InetSocketAddress;

public interface AuthProvider {
    /** For servers that don't ask for authentication. */
    AuthProvider NONE = (host, authenticator) -> {
        throw new IllegalStateException(String.format(
                "Host %s requires authentication (%s), but no credentials were given", host, authenticator));
    };

    /** The authenticator for one connection to a host whose server authenticator class is given. */
    Authenticator newAuthenticator(InetSocketAddress host, String authenticator);
}
