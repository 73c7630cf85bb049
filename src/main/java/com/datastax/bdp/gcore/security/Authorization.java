package com.datastax.bdp.gcore.security;

import java.util.Optional;

import org.apache.cassandra.auth.AuthenticatedUser;
import org.apache.cassandra.auth.Permission;
import org.apache.cassandra.service.QueryState;

/**
 * Abstraction for authorization checks.
 * The implementers of this interface can control which datastax cassandra permissions are required to perform an authorization.
 */
public interface Authorization {

    /**
     * Grants every keyspace and table request. It ignores the user, the query state and the
     * permission, and it never throws.
     */
    Authorization AUTHORIZED = new Authorization() {
        @Override
        public boolean hasKeyspaceAccess(Optional<AuthenticatedUser> authenticatedUserOptional,
                                         Optional<QueryState> queryStateOptional,
                                         String keyspace,
                                         Permission permission) {
            return true;
        }

        @Override
        public boolean hasTableAccess(Optional<AuthenticatedUser> authenticatedUserOptional,
                                      Optional<QueryState> queryStateOptional,
                                      String keyspace,
                                      String table,
                                      Permission permission) {
            return true;
        }
    };

    /**
     * Determines whether or not a given request has permission to access a keyspace.
     * <p/>
     * In case a queryState is provided, its user will be used. If not, the user of the authenticated user is used.
     * If not defined, the anonymous user will be used.
     */
    boolean hasKeyspaceAccess(Optional<AuthenticatedUser> user,
                              Optional<QueryState> queryState,
                              String keyspace,
                              Permission permission);


    /**
     * Determines whether or not a given request has permission to access a table.
     * <p/>
     * In case a queryState is provided, its user will be used. If not, the user of the authenticated user is used.
     * If not defined, the anonymous user will be used.
     */
    boolean hasTableAccess(Optional<AuthenticatedUser> user,
                           Optional<QueryState> queryState,
                           String keyspace,
                           String table,
                           Permission permission);

}
