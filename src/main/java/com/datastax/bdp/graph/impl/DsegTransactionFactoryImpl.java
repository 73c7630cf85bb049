/*
 * Builds each transaction by having the module factory make a fresh TransactionModule from the
 * call's arguments, then building a new Dagger component around that module and taking its
 * transaction.
 */
package com.datastax.bdp.graph.impl;

import com.datastax.bdp.gcore.config.definition.ConfigOption;
import com.datastax.bdp.gcore.events.EventObserverManager;
import com.datastax.dse.byos.shade.javax.inject.Inject;

import java.util.Map;
import java.util.Optional;

import org.apache.cassandra.auth.AuthenticatedUser;
import org.apache.cassandra.service.QueryState;

/**
 * A transaction is a component built from a new TransactionModule.
 */
public class DsegTransactionFactoryImpl implements DsegTransactionFactory {

    private final TransactionModuleFactory moduleFactory;

    @Inject
    public DsegTransactionFactoryImpl(TransactionModuleFactory moduleFactory) {
        this.moduleFactory = moduleFactory;
    }

    @Override
    public DsegTransactionImpl newTransaction(String groupName, Map<ConfigOption<?>, ?> configOptions, Optional<AuthenticatedUser> user,
                                              Optional<QueryState> queryState, EventObserverManager eventObserverManager) {
        TransactionModule module = moduleFactory.create(groupName, configOptions, user, queryState, eventObserverManager);
        // The component is built anew per call and handed the module before build, so
        // getTransaction assembles the transaction from what that module supplies.
        return DaggerTransactionComponent.builder().transactionModule(module).build().getTransaction();
    }
}
