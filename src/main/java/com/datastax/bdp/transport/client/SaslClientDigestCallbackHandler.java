/*
 * Supplies a SASL client's DIGEST-MD5 credentials from a Hadoop delegation token. The constructor
 * Base64-encodes the token's identifier and password once, and handle fills each name, password
 * and realm callback from those two values.
 */
package com.datastax.bdp.transport.client;

import java.util.Base64;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.RealmCallback;

import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.security.token.TokenIdentifier;

/**
 * Answers the DIGEST-MD5 client callbacks with a delegation token: its identifier as the user name
 * and its secret as the password, both Base64-encoded.
 */
public class SaslClientDigestCallbackHandler implements CallbackHandler
{
    /**
     * Computed once in the constructor and reused by every handle call.
     */
    private final String userName;
    private final char[] userPassword;

    public SaslClientDigestCallbackHandler(Token<? extends TokenIdentifier> token)
    {
        this.userName = Base64.getEncoder().encodeToString(token.getIdentifier());
        // A char array because PasswordCallback.setPassword takes one.
        this.userPassword = Base64.getEncoder().encodeToString(token.getPassword()).toCharArray();
    }

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException
    {
        // The realm is answered with the callback's own default. Any other callback type aborts
        // handle with UnsupportedCallbackException, and callbacks earlier in the array stay
        // filled.
        for (Callback callback : callbacks)
        {
            if (callback instanceof NameCallback)
                ((NameCallback) callback).setName(userName);
            else if (callback instanceof PasswordCallback)
                ((PasswordCallback) callback).setPassword(userPassword);
            else if (callback instanceof RealmCallback)
                ((RealmCallback) callback).setText(((RealmCallback) callback).getDefaultText());
            else
                throw new UnsupportedCallbackException(callback, "Unrecognized SASL client callback");
        }
    }
}
