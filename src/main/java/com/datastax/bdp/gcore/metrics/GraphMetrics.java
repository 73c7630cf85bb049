package com.datastax.bdp.gcore.metrics;

import com.datastax.bdp.gcore.datastore.Statement;
import com.datastax.bdp.jmx.JMX;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.codahale.metrics.Timer;
import org.apache.cassandra.metrics.CassandraMetricsRegistry;

/**
 * The graph layer's metrics: a timer of statement executions per statement type, in the database's
 * metrics registry (and so over JMX, under the node's domain).
 */
public class GraphMetrics
{
    private final Map<Statement.StatementType, Timer> statementTimers = new EnumMap<>(Statement.StatementType.class);

    public GraphMetrics()
    {
        for (Statement.StatementType type : Statement.StatementType.values())
            statementTimers.put(type, CassandraMetricsRegistry.Metrics.timer(
                    new CassandraMetricsRegistry.MetricName(JMX.DOMAIN, JMX.Type.GRAPH.toString(), type.name(), "Statements")));
    }

    /**
     * Counts one execution of the statement; one whose type is not known yet is not counted.
     */
    public void onStatementExecution(Statement statement, long duration, TimeUnit unit)
    {
        Timer timer = statementTimers.get(statement.getType());
        if (timer != null)
            timer.update(duration, unit);
    }
}
