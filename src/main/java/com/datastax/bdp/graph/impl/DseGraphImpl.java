package com.datastax.bdp.graph.impl;

import com.datastax.bdp.gcore.config.definition.ConfigOption;
import com.datastax.bdp.gcore.datastore.CqlStatement;
import com.datastax.bdp.gcore.datastore.DataStore;
import com.datastax.bdp.gcore.events.EventObserverManager;
import com.datastax.bdp.graph.api.DseGraphInternal;
import com.datastax.bdp.graph.impl.data.DDLQueryBuilder;
import com.datastax.bdp.graph.impl.schema.SchemaImpl;
import com.datastax.bdp.graph.impl.tinkerpop.DsegGraphStepStrategy;
import com.datastax.bdp.graph.inject.GraphKeyspace;
import com.datastax.dse.byos.shade.javax.inject.Inject;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import org.apache.cassandra.auth.AuthenticatedUser;
import org.apache.cassandra.service.QueryState;
import org.apache.commons.configuration.Configuration;
import org.apache.tinkerpop.gremlin.process.computer.GraphComputer;
import org.apache.tinkerpop.gremlin.process.traversal.TraversalStrategies;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Graph;
import org.apache.tinkerpop.gremlin.structure.Transaction;
import org.apache.tinkerpop.gremlin.structure.Vertex;

/**
 * A graph: its name and its transactions. Opening it creates its keyspaces when they are missing and counts it
 * in the node's graph counter. As a TinkerPop graph it reads and writes in the calling thread's transaction
 * (see {@link #tx()}); it has no graph computer and no variables. Its traversals read vertices by label and
 * key through the graph query (see {@link DsegGraphStepStrategy}).
 */
public class DseGraphImpl implements DseGraphInternal {

    /**
     * The graph's keyspaces keep one copy of the data, as the node is alone.
     */
    static final String REPLICATION = "{'class': 'SimpleStrategy', 'replication_factor': 1}";

    static {
        TraversalStrategies.GlobalCache.registerStrategies(DseGraphImpl.class,
                TraversalStrategies.GlobalCache.getStrategies(Graph.class).clone().addStrategies(DsegGraphStepStrategy.instance()));
    }

    private final String name;
    private final DsegTransactionFactory transactionFactory;
    private final Configuration configuration;
    private final DseGraphTransaction tx = new DseGraphTransaction(this);

    @Inject
    public DseGraphImpl(@GraphKeyspace String name, DsegTransactionFactory transactionFactory, DataStore dataStore,
                        DDLQueryBuilder.Factory ddl, DseGraphCounter counter, Configuration configuration) {
        this.name = name;
        this.transactionFactory = transactionFactory;
        this.configuration = configuration;
        for (DDLQueryBuilder.Keyspace keyspace : DDLQueryBuilder.Keyspace.values())
            dataStore.execute(CqlStatement.Options.rows(), ddl.ddl(name).replicationConfig(REPLICATION).createKeyspace(keyspace));
        // the node's messengers route over the graphs that are counted
        counter.increment(name);
    }

    public String name() {
        return name;
    }

    /**
     * The schema of the calling thread's transaction; its changes commit with the transaction.
     */
    public SchemaImpl schema() {
        return (SchemaImpl) tx.current().schema();
    }

    public DsegTransactionImpl newTransaction(String groupName, Map<ConfigOption<?>, ?> configOptions, Optional<AuthenticatedUser> user,
                                              Optional<QueryState> queryState, EventObserverManager eventObserverManager) {
        return transactionFactory.newTransaction(groupName, configOptions, user, queryState, eventObserverManager);
    }

    @Override
    public Vertex addVertex(Object... keyValues) {
        return tx.current().addVertex(keyValues);
    }

    @Override
    public <C extends GraphComputer> C compute(Class<C> graphComputerClass) {
        throw Exceptions.graphComputerNotSupported();
    }

    @Override
    public GraphComputer compute() {
        throw Exceptions.graphComputerNotSupported();
    }

    @Override
    public Iterator<Vertex> vertices(Object... vertexIds) {
        return tx.current().vertices(vertexIds);
    }

    @Override
    public Iterator<Edge> edges(Object... edgeIds) {
        return tx.current().edges(edgeIds);
    }

    @Override
    public Transaction tx() {
        return tx;
    }

    /**
     * Rolls back the calling thread's transaction, if it has one.
     */
    @Override
    public void close() {
        tx.close();
    }

    @Override
    public Variables variables() {
        throw Exceptions.variablesNotSupported();
    }

    /**
     * The configuration the graph was opened with: gremlin.graph and gremlin.graph.name.
     */
    @Override
    public Configuration configuration() {
        return configuration;
    }

    @Override
    public Features features() {
        return new Features() {
            @Override
            public GraphFeatures graph() {
                return new GraphFeatures() {
                    @Override
                    public boolean supportsComputer() {
                        return false;
                    }

                    @Override
                    public boolean supportsThreadedTransactions() {
                        return false;
                    }

                    @Override
                    public VariableFeatures variables() {
                        return new VariableFeatures() {
                            @Override
                            public boolean supportsVariables() {
                                return false;
                            }
                        };
                    }
                };
            }
        };
    }

    @Override
    public String toString() {
        return "graph[" + name + "]";
    }
}
