package com.datastax.bdp.graph.impl;

import com.datastax.bdp.gcore.config.definition.ConfigOption;
import com.datastax.bdp.gcore.datastore.CqlStatement;
import com.datastax.bdp.gcore.datastore.DataStore;
import com.datastax.bdp.gcore.events.EventObserverManager;
import com.datastax.bdp.graph.api.DseGraphInternal;
import com.datastax.bdp.graph.impl.data.DDLQueryBuilder;
import com.datastax.bdp.graph.inject.GraphKeyspace;
import com.datastax.dse.byos.shade.javax.inject.Inject;

import java.util.Map;
import java.util.Optional;

import org.apache.cassandra.auth.AuthenticatedUser;
import org.apache.cassandra.service.QueryState;

/**
 * A graph: its name and its transactions. Opening it creates its keyspaces when they are missing and counts it in the node's graph counter.
 */
public class DseGraphImpl implements DseGraphInternal {

    /**
     * The graph's keyspaces keep one copy of the data, as the node is alone.
     */
    static final String REPLICATION = "{'class': 'SimpleStrategy', 'replication_factor': 1}";

    private final String name;
    private final DsegTransactionFactory transactionFactory;

    @Inject
    public DseGraphImpl(@GraphKeyspace String name, DsegTransactionFactory transactionFactory, DataStore dataStore,
                        DDLQueryBuilder.Factory ddl, DseGraphCounter counter) {
        this.name = name;
        this.transactionFactory = transactionFactory;
        for (DDLQueryBuilder.Keyspace keyspace : DDLQueryBuilder.Keyspace.values())
            dataStore.execute(CqlStatement.Options.rows(), ddl.ddl(name).replicationConfig(REPLICATION).createKeyspace(keyspace));
        // the node's messengers route over the graphs that are counted
        counter.increment(name);
    }

    public String name() {
        return name;
    }

    public DsegTransactionImpl newTransaction(String groupName, Map<ConfigOption<?>, ?> configOptions, Optional<AuthenticatedUser> user,
                                              Optional<QueryState> queryState, EventObserverManager eventObserverManager) {
        return transactionFactory.newTransaction(groupName, configOptions, user, queryState, eventObserverManager);
    }

    @Override
    public String toString() {
        return "graph[" + name + "]";
    }
}
