/*
 * Interface the graph calls to open a transaction, passing a group name, option values, an
 * optional user and query state, and the observer manager for its events.
 */
package com.datastax.bdp.graph.impl;

import com.datastax.bdp.gcore.config.definition.ConfigOption;
import com.datastax.bdp.gcore.events.EventObserverManager;

import java.util.Map;
import java.util.Optional;

import org.apache.cassandra.auth.AuthenticatedUser;
import org.apache.cassandra.service.QueryState;

/**
 * Starts the transactions of one graph.
 */
public interface DsegTransactionFactory {

    DsegTransactionImpl newTransaction(String groupName, Map<ConfigOption<?>, ?> configOptions, Optional<AuthenticatedUser> user,
                                       Optional<QueryState> queryState, EventObserverManager eventObserverManager);
}
