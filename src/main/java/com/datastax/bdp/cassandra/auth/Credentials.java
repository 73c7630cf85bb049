package com.datastax.bdp.cassandra.auth;

/**
 * A login's user names and password. toString leaves the password out.
 */
public class Credentials
{
    /**
     * The user to act as; null or the authentication user when acting as oneself.
     */
    public final String authorizationUser;
    public final String authenticationUser;
    public final String password;

    public Credentials(String authorizationUser, String authenticationUser, String password)
    {
        this.authorizationUser = authorizationUser;
        this.authenticationUser = authenticationUser;
        this.password = password;
    }

    @Override
    public String toString()
    {
        return "Credentials{authorizationUser=" + authorizationUser + ", authenticationUser=" + authenticationUser + '}';
    }
}
