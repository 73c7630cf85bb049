/*
 * Wraps one CQL text with its bound values and runs it on the local node. The keyspace, table,
 * bind, replace and append methods each return a new instance. Execution first prepares the text
 * through the query handler and caches the prepared statement and its id on the instance. Solr and
 * DDL statements skip preparation and are parsed afresh on every run. The statement that actually
 * ran is remembered so getType can classify it afterwards. A separate local read path turns a
 * prepared SELECT into read commands and serializes the resulting partition iterators.
 */
package com.datastax.bdp.gcore.datastore;

import com.datastax.bdp.cassandra.cql3.DseQueryHandler;
import com.datastax.bdp.cassandra.cql3.statements.SearchIndexStatement;
import com.datastax.bdp.graph.traversalmsg.PvtReadResponseSerializer;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;

import org.apache.cassandra.config.CFMetaData;
import org.apache.cassandra.cql3.CQLStatement;
import org.apache.cassandra.cql3.QueryOptions;
import org.apache.cassandra.cql3.QueryProcessor;
import org.apache.cassandra.cql3.restrictions.StatementRestrictions;
import org.apache.cassandra.cql3.statements.DeleteStatement;
import org.apache.cassandra.cql3.statements.ParsedStatement;
import org.apache.cassandra.cql3.statements.SchemaAlteringStatement;
import org.apache.cassandra.cql3.statements.SelectStatement;
import org.apache.cassandra.cql3.statements.UpdateStatement;
import org.apache.cassandra.db.ConsistencyLevel;
import org.apache.cassandra.db.PartitionRangeReadCommand;
import org.apache.cassandra.db.ReadCommand;
import org.apache.cassandra.db.ReadExecutionController;
import org.apache.cassandra.db.ReadQuery;
import org.apache.cassandra.db.SinglePartitionReadCommand;
import org.apache.cassandra.db.partitions.UnfilteredPartitionIterator;
import org.apache.cassandra.service.QueryState;
import org.apache.cassandra.transport.ProtocolVersion;
import org.apache.cassandra.transport.messages.ResultMessage;
import org.apache.cassandra.utils.ByteBufferUtil;
import org.apache.cassandra.utils.FBUtilities;
import org.apache.cassandra.utils.MD5Digest;
import org.apache.cassandra.utils.Pair;
import org.apache.cassandra.utils.Throwables;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SingleCqlStatement extends AbstractCqlStatement implements CqlStatement
{
  private static Logger logger = LoggerFactory.getLogger(SingleCqlStatement.class);

  /**
   * Placeholder names. replace wraps them in angle brackets, so a statement marks its substitution
   * points as <table> and <keyspace>.
   */
  private static final String TABLE = "table";

  private static final String KEYSPACE = "keyspace";

  /**
   * Solr statements are never prepared, and bind skips its argument-count check for them.
   */
  private boolean isSolr;

  private final String statement;
  /**
   * Values are held by position in the same order as the ? markers. equals and hashCode cover the
   * text and the bindings, but not isSolr or the prepared-statement cache.
   */
  private final List<Object> bindings;
  /**
   * Cached by prepare. It stays null until the first successful prepare, and it always stays null
   * for Solr and DDL statements.
   */
  private CQLStatement preparedStatement;
  private MD5Digest preparedStatementID;

  //Should only be accessed after commands have executed locally
  private CQLStatement executedCQLStatement;

  /**
   * The bindings list is stored as given, and every derive method passes it on to the new
   * instance.
   */
  SingleCqlStatement(String statement, List<Object> bindings, boolean isSolr)
  {
    this.statement = statement;
    this.bindings = bindings;
    this.isSolr = isSolr;
  }

  @Override
  public String statement()
  {
    return statement;
  }

  @Override
  public boolean isBatch()
  {
    return false;
  }

  @Override
  public List<Object> bindings()
  {
    return bindings;
  }

  public boolean isSolr()
  {
    return isSolr;
  }

  /**
   * Prepares the statement for execution.
   */
  Pair<CQLStatement, MD5Digest> prepare(QueryState queryState)
  {
    // Repeated calls reuse the cached pair. Each derive method builds a fresh instance, so a
    // derived statement prepares on its own.
    if (preparedStatement != null)
      return Pair.create(preparedStatement, preparedStatementID);

    // A null result makes executeInternal fall back to parsing the raw text.
    // queryForUnfilteredPartitionsInternal rejects it through checkNotNull.
    if (isSolr)
      return null;

    if (isDDL())
      return null;

    // pair.right is the Prepared response message, and only its statement id is kept.
    Pair<CQLStatement, ResultMessage.Prepared> pair = DseQueryHandler.getInstance().prepareInternal(statement(), queryState, false);
    preparedStatement = pair.left;
    preparedStatementID = pair.right.statementId;
    return Pair.create(preparedStatement, preparedStatementID);
  }

  /**
   * What kind of statement this is (e.g. select from table, update table, etc).
   * Can only be called after the statement has been executed locally.
   *
   * @return the type of statement.
   */
  @Override
  public StatementType getType()
  {
    // Stays null if nothing has executed yet, or if the executed statement is none of the classes
    // tested below.
    StatementType type = null;
    if (executedCQLStatement instanceof SelectStatement)
    {
      CFMetaData cfm = ((SelectStatement)executedCQLStatement).cfm;
      if (cfm.isView())
      {
        type = StatementType.SelectView;
      }
      else
      {
        StatementRestrictions restrictions = ((SelectStatement)executedCQLStatement).getRestrictions();
        // An indexed select counts as a search query only when the raw text contains the search
        // column's name anywhere. For example, a WHERE clause on that column gives SelectSearch,
        // and any other indexed restriction gives SelectSecondary.
        if (restrictions.usesSecondaryIndexing())
        {
          if (statement.contains(Column.SOLR_CQL_COLUMN.name()))
          {
            type = StatementType.SelectSearch;
          }
          else
          {
            type = StatementType.SelectSecondary;
          }
        }
        else
        {
          type = StatementType.SelectTable;
        }
      }
    }
    else if (executedCQLStatement instanceof UpdateStatement)
    {
      type = StatementType.Update;
    }
    else if (executedCQLStatement instanceof DeleteStatement)
    {
      type = StatementType.Delete;
    }
    else if (executedCQLStatement instanceof SchemaAlteringStatement)
    {
      type = StatementType.SchemaAltering;
    }
    else if (executedCQLStatement instanceof SearchIndexStatement)
    {
      type = StatementType.SearchSchemaAltering;
    }
    return type;
  }

  @Override
  public String toCompactString()
  {
    // Only the exact text " ALLOW FILTERING", with its leading space and that casing, is removed.
    // For example, "SELECT * FROM t WHERE a = ? ALLOW FILTERING" with bindings [5, null] becomes
    // "SELECT * FROM t WHERE a = ? (5)", because null bindings are skipped.
    String substitutedStatement = statement.replace(" ALLOW FILTERING", "");

    StringJoiner joiner = new StringJoiner(", ");
    for (Object binding : bindings)
    {
      if (binding == null)
        continue;
      if (binding instanceof ByteBuffer)
      {
        // Byte buffers print as hex, so a buffer holding the bytes 0x01 and 0xff shows as 0x01ff.
        joiner.add("0x" + ByteBufferUtil.bytesToHex((ByteBuffer) binding));
      }
      else
      {
        joiner.add(binding.toString());
      }
    }

    return substitutedStatement + " (" + joiner + ")";
  }

  @Override
  public String toString()
  {
    StringJoiner joiner = new StringJoiner(", ");
    for (Object binding : bindings)
    {
      if (binding == null)
        continue;
      if (binding instanceof ByteBuffer)
      {
        // Unlike toCompactString, each value is prefixed with its runtime class name. Null
        // bindings are still skipped here.
        joiner.add("(" + binding.getClass().getName() + ") 0x" + ByteBufferUtil.bytesToHex((ByteBuffer) binding));
      }
      else
      {
        joiner.add("(" + binding.getClass().getName() + ") " + binding);
      }
    }

    return statement + " with params " + joiner;
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(statement, bindings);
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o)
      return true;

    if (o == null || getClass() != o.getClass())
      return false;

    SingleCqlStatement that = (SingleCqlStatement) o;

    return Objects.equals(statement, that.statement) &&
           Objects.deepEquals(bindings, that.bindings);
  }

  // Replace parametrized arguments
  @Override
  public SingleCqlStatement keyspace(String keyspace)
  {
    // The name is escaped by DataStore.escapeName before it replaces every <keyspace> marker.
    Preconditions.checkArgument(keyspace != null, "Keyspace may not be null");
    return replace(KEYSPACE, DataStore.escapeName(keyspace));
  }

  @Override
  public SingleCqlStatement table(String table)
  {
    Preconditions.checkArgument(table != null, "Table may not be null");
    return replace(TABLE, DataStore.escapeName(table));
  }

  @Override
  public SingleCqlStatement bind(Object... args)
  {
    // Counts every '?' character in the text, including any inside string literals. For example,
    // "... WHERE k = ? AND c = ?" needs exactly two args, while a Solr statement accepts any
    // count.
    int expectedArgCount = StringUtils.countMatches(statement, "?");
    Preconditions.checkArgument(isSolr || args.length == expectedArgCount,
                                "Expected " + expectedArgCount + " arguments but got " + args.length + " for: " + statement);
    // A fresh instance starts with no cached prepared statement and no executed statement.
    return new SingleCqlStatement(statement, Arrays.asList(args), isSolr);
  }

  @Override
  public SingleCqlStatement replace(String search, String replacement)
  {
    // search is wrapped in angle brackets, so replace("table", x) substitutes every "<table>"
    // occurrence.
    return new SingleCqlStatement(statement.replace("<" + search + ">", replacement), bindings, isSolr);
  }

  @Override
  public SingleCqlStatement append(String text)
  {
    // Text is appended verbatim with no separator, so the caller must supply any leading space.
    return new SingleCqlStatement(statement + text, bindings, isSolr);
  }

  /**
   * Executes this CQL statement on the specified data store.
   */
  @Override
  public ResultMessage executeInternal(DataStore dataStore, CqlStatement.Options<?> options)
  {
    try
    {
      QueryState queryState = queryState(options);

      // Each binding is serialized in order, so the buffer list lines up with the ? markers.
      List<ByteBuffer> args = new ArrayList<>();
      for (Object arg : bindings())
        args.add(CqlStatement.serializeBinding(arg));

      // The protocol version is fixed at the current one and is not taken from the options.
      QueryOptions opts = QueryOptions.create(options.getConsistencyOrDefault(),
                                              args,
                                              false,
                                              options.getPageSize(),
                                              options.getPagingState(),
                                              options.getSerialConsistency(),
                                              ProtocolVersion.CURRENT);

      // Execute
      Pair<CQLStatement, MD5Digest> pair = prepare(queryState);
      maybeBeginProfileTracing(TRACING_UUID_SUPPLIER);

      // Null means a Solr or DDL statement. Its text is parsed on every call and the parse is
      // never cached.
      if (pair == null)
      {
        String statementString = statement();
        ParsedStatement.Prepared prepared = QueryProcessor.parseStatement(statementString, queryState);
        // Recorded before running, so getType reflects this statement even if execution then
        // throws.
        executedCQLStatement = prepared.statement;
        ResultMessage result;
        if (options.isExecuteInternal())
        {
          result = prepared.statement.executeInternal(queryState, opts);
        }
        else
        {
          result = DseQueryHandler.getInstance().processPrepared(prepared.statement, queryState, opts, null, System.nanoTime(), false);
        }

        // Only schema-changing results wait, and only when the options ask for it. A timeout is
        // logged with a stack trace, but the result is still returned and nothing is thrown.
        if (result instanceof ResultMessage.SchemaChange && options.waitForSchemaAgreement())
        {
          if (!dataStore.waitForSchemaAgreement())
          {
            RuntimeException e = new RuntimeException("schema convergence timeout");
            logger.warn("Unable to reach schema agreement before executing statement {}", statementString, e);
          }
        }

        return result;
      }
      else
      {
        executedCQLStatement = pair.left;
        if (options.isExecuteInternal())
        {
          // This internal path builds its own options at LOCAL_ONE from the serialized values
          // alone. The page size, paging state and serial consistency in opts are not passed here.
          return pair.left.executeInternal(queryState,
              QueryOptions.forInternalCalls(
                  ConsistencyLevel.LOCAL_ONE,
                  args));

        }
        else
        {
          // The non-internal path passes the full options to processPrepared, with the current
          // nanosecond time as the query start.
          return DseQueryHandler.getInstance().processPrepared(pair.left, queryState, opts, null, System.nanoTime(), false);
        }
      }
    }
    catch (Exception e)
    {
      // Any failure, including one from prepare or serialization, is wrapped in DataStoreException
      // with the statement's toString form.
      throw new DataStoreException("Failed query " + this + " with params " + bindings(), e);
    }
  }

  /**
   * Runs a prepared SELECT as local reads only and returns the serialized partition iterators. The
   * statement must be neither Solr nor DDL, or checkNotNull fails, and it must prepare to a
   * SelectStatement, or the cast fails. The caller owns readControllers and must close them.
   */
  private ByteBuffer queryForUnfilteredPartitionsInternal(CqlStatement.Options<?> options,
                                                          Collection<ReadExecutionController> readControllers)
  throws DataStoreException
  {
    QueryState queryState = queryState(options);

    Pair<CQLStatement, MD5Digest> pair = prepare(queryState);
    Preconditions.checkNotNull(pair);

    List<ByteBuffer> args = new ArrayList<>();
    for (Object arg : bindings())
      args.add(CqlStatement.serializeBinding(arg));

    QueryOptions opts = QueryOptions.create(options.getConsistencyOrDefault(),
                                            args,
                                            false,
                                            options.getPageSize(),
                                            options.getPagingState(),
                                            options.getSerialConsistency(),
                                            ProtocolVersion.CURRENT);

    SelectStatement select = (SelectStatement) pair.left;
    // One nowInSeconds value is used for every command built from this query.
    ReadQuery rq = select.getQuery(opts, FBUtilities.nowInSeconds());
    // Stays the immutable empty list when the query is EMPTY. In that case it is only serialized
    // and never added to.
    List<UnfilteredPartitionIterator> stagedUPIs = Collections.emptyList();
    UnfilteredPartitionIterator upi;
    if (rq instanceof PartitionRangeReadCommand)
    {
      ReadCommand cmd = (PartitionRangeReadCommand)rq;
      ReadExecutionController rec = cmd.executionController();  // must add immediately so it gets closed
      readControllers.add(rec);
      // A null iterator is dropped rather than staged.
      upi = cmd.executeLocally(rec);
      if (null != upi)
      {
        stagedUPIs = new ArrayList<>(1);
        stagedUPIs.add(upi);
      }
    }
    else if (rq instanceof SinglePartitionReadCommand.Group)
    {
      SinglePartitionReadCommand.Group group = (SinglePartitionReadCommand.Group)rq;
      // Opens one controller per partition command and stages at most one iterator for each. A
      // group of three keys, for example, opens three controllers and stages up to three
      // iterators.
      stagedUPIs = new ArrayList<>(group.commands.size());
      for (ReadCommand cmd : group.commands)
      {
        ReadExecutionController rec = cmd.executionController();  // must add immediately so it gets closed
        readControllers.add(rec);
        upi = cmd.executeLocally(rec);
        if (null != upi)
          stagedUPIs.add(upi);
      }
    }
    else if (rq.equals(ReadCommand.EMPTY))
    {
      logger.debug("PVT UnfilteredPartitionIterator doing nothing for empty read command (\"{}\")", ReadCommand.EMPTY);
    }
    else
      throw new IllegalStateException(String.format("Unsupported query type: %s (class: %s)",
                                                    rq, rq.getClass()));

    return PvtReadResponseSerializer.serializeUPIs(stagedUPIs);
  }

  @Override
  protected ByteBuffer queryForUnfilteredPartitions(CqlStatement.Options<?> options) throws DataStoreException
  {
    // All ReadExecutionControllers opened for the staged UnfilteredPartitionIterators;
    // closed once the partitions have been serialized.
    Collection<ReadExecutionController> readControllers = new LinkedList<>();
    try
    {
      return queryForUnfilteredPartitionsInternal(options, readControllers);
    }
    finally
    {
      // Runs on success and failure alike, so controllers registered before a failing
      // executeLocally are closed too.
      Throwables.close(null, readControllers);
    }
  }

}
