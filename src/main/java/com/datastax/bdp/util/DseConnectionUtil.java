/*
 * Chooses how the driver authenticates to the node: getAuthProvider returns a plain-SASL provider
 * only when both a user name and a password are given, and otherwise the driver's provider that
 * sends no credentials. The plain provider makes a fresh authenticator for each host it connects
 * to. That authenticator puts all of the credentials in its first response and sends nothing back
 * to any later challenge.
 */
package com.datastax.bdp.util;

import com.datastax.bdp.config.ClientConfiguration;
import com.datastax.driver.core.AuthProvider;
import com.datastax.driver.core.Authenticator;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

/**
 * Helpers for connecting to the node through the client driver.
 */
public class DseConnectionUtil
{
    /**
     * A user name with its password authenticate by plain SASL; without them no credentials are sent.
     */
    public static AuthProvider getAuthProvider(Optional<String> username, Optional<String> password,
                                               Optional<String> token, ClientConfiguration clientConfiguration)
    {
        // Both values must be present; a user name without a password falls through to sending no
        // credentials at all.
        if (username.isPresent() && password.isPresent())
            return new PlainAuthProvider(username.get(), password.get());
        return AuthProvider.NONE;
    }

    private static class PlainAuthProvider implements AuthProvider
    {
        private final String username;
        private final String password;

        PlainAuthProvider(String username, String password)
        {
            this.username = username;
            this.password = password;
        }

        @Override
        public Authenticator newAuthenticator(InetSocketAddress host, String authenticator)
        {
            return new Authenticator()
            {
                @Override
                public byte[] initialResponse()
                {
                    // This is the PLAIN SASL message: an empty authorization id, then the user
                    // name and the password, each preceded by a NUL byte. For user bob and
                    // password pw it is the seven UTF-8 bytes \0bob\0pw.
                    return ("\0" + username + "\0" + password).getBytes(StandardCharsets.UTF_8);
                }

                @Override
                public byte[] evaluateChallenge(byte[] challenge)
                {
                    // No bytes are returned for any server challenge, so the initial response is
                    // the only message that carries credentials.
                    return null;
                }

                @Override
                public void onAuthenticationSuccess(byte[] token)
                {
                }
            };
        }
    }
}
