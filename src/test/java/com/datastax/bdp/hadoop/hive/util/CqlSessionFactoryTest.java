/*
 * Tests CQL session creation against the shared test node, first with the node's default
 * authenticator and no credentials, then with password authentication switched on at runtime for a
 * role the test creates. The authenticator lives in static node-wide state, so the second test
 * puts the allow-all authenticator back in a finally block to keep other tests in this JVM
 * unaffected.
 */
package com.datastax.bdp.hadoop.hive.util;

import com.datastax.bdp.server.TestNode;

import org.apache.cassandra.auth.AllowAllAuthenticator;
import org.apache.cassandra.auth.AuthenticatedUser;
import org.apache.cassandra.auth.IRoleManager;
import org.apache.cassandra.auth.PasswordAuthenticator;
import org.apache.cassandra.auth.RoleOptions;
import org.apache.cassandra.auth.RoleResource;
import org.apache.cassandra.config.DatabaseDescriptor;
import org.apache.cassandra.exceptions.InvalidRequestException;
import org.apache.hadoop.conf.Configuration;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CqlSessionFactoryTest
{
    @BeforeClass
    public static void start()
    {
        TestNode.start();
    }

    @Test
    public void sessionWithoutAuthentication() throws Exception
    {
        // Null user name and password, and the session is closed at once, so the test passes as
        // long as connecting throws nothing.
        CqlSessionFactory.getCqlSession("127.0.0.1", TestNode.NATIVE_PORT, null, null, new Configuration()).close();
    }

    @Test
    public void sessionWithPasswordAuthentication() throws Exception
    {
        RoleOptions options = new RoleOptions();
        // The role must be able to log in and carries the password that the sessions below
        // present.
        options.setOption(IRoleManager.Option.LOGIN, true);
        options.setOption(IRoleManager.Option.PASSWORD, "hive-pw");
        // the role manager takes roles once its start-up delay is over
        for (long deadline = System.currentTimeMillis() + 30000; ; Thread.sleep(500))
        {
            try
            {
                // Creating the role can throw InvalidRequestException until the role manager is
                // ready, so the loop retries every 500 ms and rethrows the last error once 30
                // seconds have passed.
                DatabaseDescriptor.getRoleManager().createRole(AuthenticatedUser.SYSTEM_USER, RoleResource.role("hive_user"), options);
                break;
            }
            catch (InvalidRequestException e)
            {
                if (System.currentTimeMillis() > deadline)
                    throw e;
            }
        }
        PasswordAuthenticator authenticator = new PasswordAuthenticator();
        // The authenticator is set up before it is installed, and from then on every new native
        // connection must log in.
        authenticator.setup();
        DatabaseDescriptor.setAuthenticator(authenticator);
        try
        {
            CqlSessionFactory.getCqlSession("127.0.0.1", TestNode.NATIVE_PORT, "hive_user", "hive-pw", new Configuration()).close();
            try
            {
                // A wrong password must fail, and the factory reports it as an
                // IllegalStateException whose message names the user.
                CqlSessionFactory.getCqlSession("127.0.0.1", TestNode.NATIVE_PORT, "hive_user", "wrong", new Configuration());
                fail();
            }
            catch (IllegalStateException e)
            {
                assertTrue(e.getMessage(), e.getMessage().contains("Provided username hive_user and/or password are incorrect"));
            }
        }
        finally
        {
            // Runs even when an assertion fails, since a password authenticator left in place
            // would break later tests that connect without credentials.
            DatabaseDescriptor.setAuthenticator(new AllowAllAuthenticator());
        }
    }
}
