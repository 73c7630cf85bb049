package com.datastax.bdp.cassandra.cql3;

import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.cassandra.cql3.BatchQueryOptions;
import org.apache.cassandra.cql3.CQLStatement;
import org.apache.cassandra.cql3.QueryOptions;
import org.apache.cassandra.cql3.QueryProcessor;
import org.apache.cassandra.cql3.statements.BatchStatement;
import org.apache.cassandra.cql3.statements.ParsedStatement;
import org.apache.cassandra.service.QueryState;
import org.apache.cassandra.transport.messages.ResultMessage;
import org.apache.cassandra.utils.MD5Digest;
import org.apache.cassandra.utils.Pair;

/**
 * Prepares and runs CQL for the node's own code, through the database's query processor.
 */
public class DseQueryHandler
{
    private static final DseQueryHandler instance = new DseQueryHandler();

    public static DseQueryHandler getInstance()
    {
        return instance;
    }

    /**
     * Prepares the statement for the client of the query state. The statement stays out of the
     * database's cache of client-prepared statements (whose size measure fails on JDK 17), so the
     * caller keeps it.
     *
     * @param forThrift unused: the statement is not cached for any protocol
     */
    public Pair<CQLStatement, ResultMessage.Prepared> prepareInternal(String query, QueryState queryState, boolean forThrift)
    {
        ParsedStatement.Prepared prepared = QueryProcessor.getStatement(query, queryState.getClientState());
        prepared.rawCQLStatement = query;
        return Pair.create(prepared.statement, new ResultMessage.Prepared(MD5Digest.compute(query), prepared));
    }

    /**
     * @param internal unused: every statement runs as the query state's client
     */
    public ResultMessage processPrepared(CQLStatement statement, QueryState queryState, QueryOptions options,
                                         Map<String, ByteBuffer> customPayload, long queryStartNanoTime, boolean internal)
    {
        return QueryProcessor.instance.processPrepared(statement, queryState, options, customPayload, queryStartNanoTime);
    }

    /**
     * @param internal unused: every batch runs as the query state's client
     */
    public ResultMessage processBatch(BatchStatement batch, QueryState queryState, BatchQueryOptions options,
                                      Map<String, ByteBuffer> customPayload, long queryStartNanoTime, boolean internal)
    {
        return QueryProcessor.instance.processBatch(batch, queryState, options, customPayload, queryStartNanoTime);
    }
}
