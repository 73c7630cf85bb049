/*
 * Base for driver authenticators whose initial response is the subclass's mechanism bytes; success
 * needs no handling.
 */
package com.datastax.bdp.cassandra.auth;

import com.datastax.driver.core.Authenticator;

abstract class BaseDseAuthenticator implements Authenticator
{
    final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    abstract byte[] getMechanism();

    @Override
    public byte[] initialResponse()
    {
        return getMechanism();
    }

    @Override
    public void onAuthenticationSuccess(byte[] bytes)
    {

    }
}
