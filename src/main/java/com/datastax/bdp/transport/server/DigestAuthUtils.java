package com.datastax.bdp.transport.server;

import java.io.IOException;
import java.util.Optional;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.security.token.TokenIdentifier;

/**
 * Finds the delegation token that DIGEST-MD5 transports authenticate with.
 */
public class DigestAuthUtils
{
    public static final Text TOKEN_KIND = new Text("CASSANDRA_DELEGATION_TOKEN");

    /**
     * The first delegation token of the current user, if any.
     */
    public static Optional<Token<? extends TokenIdentifier>> getCassandraTokenFromUGI()
    {
        try
        {
            for (Token<? extends TokenIdentifier> token : UserGroupInformation.getCurrentUser().getTokens())
            {
                if (TOKEN_KIND.equals(token.getKind()))
                    return Optional.of(token);
            }
            return Optional.empty();
        }
        catch (IOException e)
        {
            return Optional.empty();
        }
    }

    /**
     * Decodes a token from its URL-safe string form.
     */
    public static Token<? extends TokenIdentifier> getTokenFromTokenString(String tokenString) throws IOException
    {
        Token<TokenIdentifier> token = new Token<>();
        token.decodeFromUrlString(tokenString);
        return token;
    }
}
