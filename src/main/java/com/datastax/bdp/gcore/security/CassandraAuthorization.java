/*
 * Answers keyspace and table permission questions through Cassandra's client-state checks, turning
 * an UnauthorizedException into a false result instead of letting it escape. When the data store
 * reports that authentication is not required, every check passes without touching any client
 * state. A supplied QueryState's client state is checked as is. Otherwise a fresh external-call
 * client state is logged in as the given user, or as the anonymous user when none is given, and
 * then checked.
 */
package com.datastax.bdp.gcore.security;

import com.datastax.bdp.gcore.datastore.DataStore;
import com.datastax.dse.byos.shade.javax.inject.Inject;

import java.util.Optional;

import org.apache.cassandra.auth.AuthenticatedUser;
import org.apache.cassandra.auth.Permission;
import org.apache.cassandra.exceptions.UnauthorizedException;
import org.apache.cassandra.service.ClientState;
import org.apache.cassandra.service.QueryState;

/**
 * Implementation of Authorization, using the dse Cassandra infrastructure.
 */
public class CassandraAuthorization implements Authorization {

    private DataStore dataStore;


    @Inject
    public CassandraAuthorization(DataStore dataStore) {

        this.dataStore = dataStore;
    }

    @Override
    public boolean hasKeyspaceAccess(Optional<AuthenticatedUser> authenticatedUserOptional, Optional<QueryState> queryStateOptional, String keyspace, Permission permission) {
        // Short-circuits before any Optional is read, so in this mode both Optionals are ignored.
        if(!dataStore.requiresAuthentication()) return true;
        try {
            if(queryStateOptional.isPresent()) {
                ClientState client  = queryStateOptional.get().getClientState();
                client.hasKeyspaceAccess(keyspace, permission);
            } else {
                // A new ClientState is built on each call, so no login or permission result
                // carries over from one check to the next.
                ClientState client = ClientState.forExternalCalls(null);
                client.login(authenticatedUserOptional.orElse(AuthenticatedUser.ANONYMOUS_USER));
                client.hasKeyspaceAccess(keyspace, permission);
            }
            return true;
        } catch(UnauthorizedException e) {
            return false;
        }
    }

    @Override
    public boolean hasTableAccess(Optional<AuthenticatedUser> authenticatedUserOptional, Optional<QueryState> queryStateOptional, String keyspace, String table, Permission permission) {
        // Follows the same rules as hasKeyspaceAccess, but checks the permission on the table
        // inside the keyspace through hasColumnFamilyAccess.
        if(!dataStore.requiresAuthentication()) return true;
        try {
            if(queryStateOptional.isPresent()) {
                ClientState client  = queryStateOptional.get().getClientState();
                client.hasColumnFamilyAccess(keyspace, table, permission);
            } else {
                ClientState client = ClientState.forExternalCalls(null);
                client.login(authenticatedUserOptional.orElse(AuthenticatedUser.ANONYMOUS_USER));
                client.hasColumnFamilyAccess(keyspace, table, permission);
            }
            return true;
        } catch(UnauthorizedException e) {
            return false;
        }
    }


}
