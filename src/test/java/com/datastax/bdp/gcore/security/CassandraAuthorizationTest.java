/*
 * Checks keyspace permission lookups against the node's role manager and authorizer. Setup starts
 * the node, creates keyspace authz and a login role alice with a password, grants her SELECT on
 * that keyspace as the system user, and then builds the authorization over a data store. The tests
 * check that only the granted permission holds, that an absent user is refused, and that a named
 * user with no role throws.
 */
package com.datastax.bdp.gcore.security;

import com.datastax.bdp.gcore.context.SystemContext;
import com.datastax.bdp.gcore.datastore.CassandraDataStore;
import com.datastax.bdp.gcore.time.TimeProvider;
import com.datastax.bdp.server.TestNode;

import java.util.EnumSet;
import java.util.Optional;

import org.apache.cassandra.auth.AuthenticatedUser;
import org.apache.cassandra.auth.DataResource;
import org.apache.cassandra.auth.IRoleManager;
import org.apache.cassandra.auth.Permission;
import org.apache.cassandra.auth.RoleOptions;
import org.apache.cassandra.auth.RoleResource;
import org.apache.cassandra.config.DatabaseDescriptor;
import org.apache.cassandra.cql3.QueryProcessor;
import org.apache.cassandra.db.ConsistencyLevel;
import org.apache.cassandra.exceptions.AuthenticationException;
import org.apache.cassandra.exceptions.InvalidRequestException;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Permission checks against the node's roles and grants. The node must start with
 * PasswordAuthenticator and CassandraAuthorizer (the database caches the authorizer it starts with).
 */
public class CassandraAuthorizationTest {
    /**
     * The role that setup creates and grants, and that the tests look up by the name "alice".
     */
    private static final RoleResource ALICE = RoleResource.role("alice");
    private static Authorization authorization;

    @BeforeClass
    public static void start() throws Exception {
        TestNode.start();
        // The keyspace must exist before a permission on it can be granted.
        QueryProcessor.process("CREATE KEYSPACE IF NOT EXISTS authz WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}", ConsistencyLevel.ONE);
        RoleOptions options = new RoleOptions();
        options.setOption(IRoleManager.Option.LOGIN, true);
        options.setOption(IRoleManager.Option.PASSWORD, "alice-pw");
        // the role manager takes roles once its start-up delay is over
        for (long deadline = System.currentTimeMillis() + 30000; ; Thread.sleep(500)) {
            try {
                DatabaseDescriptor.getRoleManager().createRole(AuthenticatedUser.SYSTEM_USER, ALICE, options);
                break;
            } catch (InvalidRequestException e) {
                if (System.currentTimeMillis() > deadline)
                    throw e;
            }
        }
        // Grants only SELECT, so any other permission on authz must be refused.
        DatabaseDescriptor.getAuthorizer().grant(AuthenticatedUser.SYSTEM_USER, EnumSet.of(Permission.SELECT), DataResource.keyspace("authz"), ALICE);
        authorization = new CassandraAuthorization(new CassandraDataStore(new SystemContext(new TimeProvider())));
    }

    @Test
    public void aGrantedPermissionIsTheOnlyOne() {
        Optional<AuthenticatedUser> alice = Optional.of(new AuthenticatedUser("alice"));
        // SELECT was granted, so it holds; MODIFY was never granted, so it is refused.
        assertTrue(authorization.hasKeyspaceAccess(alice, Optional.empty(), "authz", Permission.SELECT));
        assertFalse(authorization.hasKeyspaceAccess(alice, Optional.empty(), "authz", Permission.MODIFY));
    }

    @Test
    public void anUnknownUserIsRefused() {
        // No user at all gives false rather than an exception. A named user with no role, by
        // contrast, throws AuthenticationException.
        assertFalse(authorization.hasKeyspaceAccess(Optional.empty(), Optional.empty(), "authz", Permission.SELECT));
        assertThrows(AuthenticationException.class, () -> authorization.hasKeyspaceAccess(Optional.of(new AuthenticatedUser("mallory")), Optional.empty(), "authz", Permission.SELECT));
    }
}
