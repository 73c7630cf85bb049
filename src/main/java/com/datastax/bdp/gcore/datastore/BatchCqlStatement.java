/*
 * Combines several single CQL statements into one batch. The constructor builds the combined text
 * `BEGIN [UNLOGGED] BATCH … APPLY BATCH`, a flat list of all bindings, and one list of serialized
 * bindings per member statement. On execution, `prepare` lazily prepares each member. The batch
 * then runs one of two ways: the combined text is re-parsed and run internally with the flattened
 * values, or a `BatchStatement` is built from the prepared modification statements and handed to
 * `DseQueryHandler` with per-statement values and IDs. The content is fixed once constructed, so
 * the builder-style methods throw, and any execution failure surfaces as a `DataStoreException`.
 */
package com.datastax.bdp.gcore.datastore;

import com.datastax.bdp.cassandra.cql3.DseQueryHandler;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.cassandra.cql3.Attributes;
import org.apache.cassandra.cql3.BatchQueryOptions;
import org.apache.cassandra.cql3.CQLStatement;
import org.apache.cassandra.cql3.QueryOptions;
import org.apache.cassandra.cql3.QueryProcessor;
import org.apache.cassandra.cql3.statements.BatchStatement;
import org.apache.cassandra.cql3.statements.ModificationStatement;
import org.apache.cassandra.cql3.statements.ParsedStatement;
import org.apache.cassandra.db.ConsistencyLevel;
import org.apache.cassandra.service.QueryState;
import org.apache.cassandra.transport.ProtocolVersion;
import org.apache.cassandra.transport.messages.ResultMessage;
import org.apache.cassandra.utils.ByteBufferUtil;
import org.apache.cassandra.utils.MD5Digest;
import org.apache.cassandra.utils.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements a basic batch CQL statement.
 */
public final class BatchCqlStatement extends AbstractCqlStatement implements CqlStatement
{
    private static Logger logger = LoggerFactory.getLogger(SingleCqlStatement.class);

    /**
     * Combined CQL text built once in the constructor. For example, two members produce "BEGIN
     * BATCH\nINSERT …\nUPDATE …\nAPPLY BATCH".
     */
    private final String cqlQuery;
    private final List<ModificationStatement> preparedStatements;
    private final List<Object> statementIDs;
    /**
     * Every member's bindings flattened in statement order. Members with 2 and 1 bindings give a
     * list of 3.
     */
    private final List<Object> bindings = new ArrayList<>();
    /**
     * One serialized list per member, in the same order as `statements`. Members with bindings (a,
     * b) and (c) give [[a', b'], [c']], where ' means the value passed through `serializeBinding`.
     */
    private final List<List<ByteBuffer>> byteVariables = new ArrayList<>();
    private boolean logged;
    private Collection<CqlStatement> statements;

    /**
     * Set on each execution to the statement actually run: the parsed batch on the internal path,
     * or the built `BatchStatement` otherwise.
     */
    private CQLStatement executedCQLStatement;

    BatchCqlStatement(Collection<CqlStatement> statements, boolean logged)
    {
        // A null or empty collection is rejected before any text or binding list is built.
        Preconditions.checkArgument(statements != null && statements.size() > 0);
        this.statements = statements;
        this.logged = logged;
        preparedStatements = new ArrayList<>(statements.size());
        statementIDs = new ArrayList<>(statements.size());

        StringBuilder finalStatement = new StringBuilder(logged ? "BEGIN BATCH\n" : "BEGIN UNLOGGED BATCH\n");
        for (CqlStatement statement : statements)
        {
            // Only plain single statements are accepted, so a batch cannot contain another batch,
            // and Solr statements are refused by the next check.
            Preconditions.checkArgument(statement instanceof SingleCqlStatement, "Batch statements may not be joined");
            Preconditions.checkArgument(!((SingleCqlStatement) statement).isSolr(),
                    "Only Cassandra statements may be batched");
            String statementString = statement.statement();
            finalStatement.append(statementString);
            // Each member must end on its own line so the next one, or "APPLY BATCH", is not glued
            // onto its last token.
            if (!statementString.endsWith("\n"))
            {
                finalStatement.append("\n");
            }

            bindings.addAll(statement.bindings());
            // Serialized per member rather than flattened, so that index i lines up with
            // `preparedStatements` and `statementIDs` once prepared.
            List<ByteBuffer> serializedBindings = new ArrayList<>(statement.bindings().size());
            for (Object binding : statement.bindings())
            {
                serializedBindings.add(CqlStatement.serializeBinding(binding));
            }
            byteVariables.add(serializedBindings);
        }
        finalStatement.append("APPLY BATCH");
        cqlQuery = finalStatement.toString();
    }

    /**
     * Prepares lazily and only once; a statementIDs shorter than the statements is the "not yet
     * prepared" marker, and a preparation that failed part way starts again from the first. Index
     * i of preparedStatements, statementIDs and byteVariables always refers to the same statement.
     * A non-modification statement fails the cast here.
     */
    private void prepare(QueryState queryState)
    {
        if (statementIDs.size() < statements.size())
        {
            preparedStatements.clear();
            statementIDs.clear();
            for (CqlStatement statement : statements)
            {
                Pair<CQLStatement, MD5Digest> prepared = ((SingleCqlStatement) statement).prepare(queryState);
                preparedStatements.add((ModificationStatement) prepared.left);
                statementIDs.add(prepared.right);
            }
        }
    }

    public String statement()
    {
        return cqlQuery;
    }

    @Override
    public boolean isBatch()
    {
        return true;
    }

    @Override
    public List<Object> bindings()
    {
        return bindings;
    }

    /**
     * The batch's members and bindings are fixed at construction, so each of these builder-style
     * methods throws.
     */
    @Override
    public SingleCqlStatement keyspace(String keyspace)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public SingleCqlStatement table(String table)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public SingleCqlStatement bind(Object... args)
    {
        throw new UnsupportedOperationException(
                "Queries that make up this batch statement must have their parameters individually bound");
    }

    @Override
    public SingleCqlStatement replace(String search, String replacement)
    {
        throw new UnsupportedOperationException();
    }

    public SingleCqlStatement append(String text)
    {
        throw new UnsupportedOperationException();
    }

    public boolean isLogged()
    {
        return this.logged;
    }

    /**
     * A human-readable form, distinct from `cqlQuery`. Each member is followed by its bindings in
     * brackets, with ByteBuffers shown as hex (for example "[1, 0x0a0b, null]"), and it closes
     * with "END BATCH" instead of "APPLY BATCH".
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder(logged ? "BEGIN BATCH\n" : "BEGIN UNLOGGED BATCH\n");
        for (CqlStatement statement : statements)
        {
            sb.append(statement.statement());
            sb.append("\n[");
            Iterator<Object> pos = statement.bindings().iterator();
            while (pos.hasNext())
            {
                Object arg = pos.next();
                if (arg instanceof ByteBuffer)
                {
                    sb.append("0x" + ByteBufferUtil.bytesToHex((ByteBuffer) arg));
                }
                else
                {
                    sb.append(arg == null ? "null" : arg);
                }
                if (pos.hasNext())
                {
                    sb.append(", ");
                }
            }
            sb.append("]\n");
        }
        sb.append("END BATCH");
        return sb.toString();
    }

    protected ResultMessage executeInternal(DataStore dataStore, CqlStatement.Options<?> options)
    {
        try
        {
            QueryState queryState = queryState(options);
            // Preparation runs before either path, so a member that is not a modification
            // statement fails even when the batch is executed internally.
            prepare(queryState);

            maybeBeginProfileTracing(TRACING_UUID_SUPPLIER);

            // The internal path re-parses the combined text and supplies one positional value
            // list. Per-member lists [[a, b], [c]] are flattened to [a, b, c], matching the bind
            // markers in text order, at consistency LOCAL_ONE.
            if (options.isExecuteInternal())
            {
                ParsedStatement.Prepared prepared = QueryProcessor.parseStatement(statement(), queryState);
                executedCQLStatement = prepared.statement;
                return prepared.statement.executeInternal(queryState, QueryOptions.forInternalCalls(ConsistencyLevel.LOCAL_ONE,
                        byteVariables.stream().flatMap(Collection::stream).collect(Collectors.toList())));
            }

            // The general options carry no values, because the values are attached per statement
            // through `BatchQueryOptions` below.
            QueryOptions opts = QueryOptions.create(options.getConsistencyOrDefault(),
                    Collections.emptyList(),
                    false,
                    options.getPageSize(),
                    options.getPagingState(),
                    options.getSerialConsistency(),
                    ProtocolVersion.CURRENT);

            logger.debug("Processing batch statement: {}", this);
            // The batch is assembled from the already prepared modification statements, and the
            // logged flag picks the batch type.
            BatchStatement batchStatement = new BatchStatement(-1,
                    isLogged() ? BatchStatement.Type.LOGGED : BatchStatement.Type.UNLOGGED,
                    preparedStatements,
                    Attributes.none());
            executedCQLStatement = batchStatement;

            // Pairs `byteVariables[i]` and `statementIDs[i]` with `preparedStatements[i]`, which
            // relies on `prepare` keeping the three lists in the same order.
            BatchQueryOptions queryOpts = BatchQueryOptions.withPerStatementVariables(opts, byteVariables, statementIDs);
            return DseQueryHandler.getInstance().processBatch(batchStatement,
                    queryState, queryOpts, null, System.nanoTime(), false);
        }
        catch (Exception e)
        {
            // Any exception, including a failed cast during preparation, is wrapped with the
            // batch's readable form for diagnosis.
            throw new DataStoreException("Failed batch query: " + this, e);
        }
    }

    protected ByteBuffer queryForUnfilteredPartitions(CqlStatement.Options<?> options)
            throws DataStoreException
    {
        // A batch has no partition read path, so this always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof BatchCqlStatement)) return false;
        BatchCqlStatement that = (BatchCqlStatement) o;
        // Bindings are not compared separately because they are derived from the member
        // statements, which are compared.
        return logged == that.logged &&
                Objects.equals(cqlQuery, that.cqlQuery) &&
                Objects.equals(statements, that.statements);
    }

    @Override
    public int hashCode()
    {
        // Hashes the same three fields that `equals` compares, keeping the two consistent.
        return Objects.hash(cqlQuery, logged, statements);
    }

    @Override
    public StatementType getType()
    {
        if (logged)
            return StatementType.LoggedBatch;
        else
            return StatementType.UnloggedBatch;
    }

    @Override
    public String toCompactString()
    {
        // The compact form is the full `toString`, bindings included.
        return toString();
    }
}
