/*
 * Turns a CQL statement and its options into a deferred result for AbstractStatement.execute. The
 * supplier either fetches raw unfiltered partitions as a ByteBuffer, or runs the subclass's
 * executeInternal and converts the message, retrying once at a fallback consistency on unavailable
 * or timeout errors. queryState picks the Cassandra session a subclass runs under. Profiling stops
 * when each supplier finishes, whether it returns or throws.
 */
package com.datastax.bdp.gcore.datastore;

import com.datastax.dse.byos.shade.com.google.common.collect.Iterables;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.UUID;
import java.util.function.Supplier;

import org.apache.cassandra.auth.AuthenticatedUser;
import org.apache.cassandra.cql3.UntypedResultSet;
import org.apache.cassandra.db.ConsistencyLevel;
import org.apache.cassandra.exceptions.ReadTimeoutException;
import org.apache.cassandra.exceptions.UnavailableException;
import org.apache.cassandra.exceptions.WriteTimeoutException;
import org.apache.cassandra.service.ClientState;
import org.apache.cassandra.service.QueryState;
import org.apache.cassandra.tracing.Tracing;
import org.apache.cassandra.transport.messages.ResultMessage;

public abstract class AbstractCqlStatement extends AbstractStatement<CqlStatement.Options<?>> implements CqlStatement
{
    /**
     * Reuses the current trace session ID when tracing is already on; otherwise it starts a new
     * query trace session and returns that session's ID.
     */
    protected static final Supplier<UUID> TRACING_UUID_SUPPLIER = () -> Tracing.isTracing() ?
                                                                        Tracing.instance.get().sessionId :
                                                                        Tracing.instance.newSession(Tracing.TraceType.QUERY);

    /**
     * Prefers a caller-supplied QueryState, then a fresh client state logged in as the given user,
     * and otherwise an internal-call state. When the options ask for internal execution, both
     * caller choices are skipped and the internal state is used.
     */
    protected QueryState queryState(CqlStatement.Options<?> options)
    {
        if (options.queryState().isPresent() && !options.isExecuteInternal())
        {
            return options.queryState().get();
        }
        else if (options.getUser().isPresent() && !options.isExecuteInternal())
        {
            ClientState clientState = ClientState.forExternalCalls(null);
            clientState.login(options.getUser().get());
            return new QueryState(clientState);
        }
        else
        {
            return QueryState.forInternalCalls();
        }
    }

    /**
     * Matches only statements that begin with the uppercase keywords CREATE, ALTER or DROP.
     */
    protected boolean isDDL()
    {
        return statement().startsWith("CREATE") || statement().startsWith("ALTER") || statement().startsWith("DROP");
    }

    @Override
    protected <R> Supplier<R> getSupplier(DataStore dataStore, CqlStatement.Options<?> options)
    {
        return () -> {
            ResultMessage result;
            R        typedResult;
            try
            {
                // A ByteBuffer result type bypasses executeInternal and the consistency fallback
                // entirely.
                if (options.resultType() == ByteBuffer.class)
                {
                    return (R)queryForUnfilteredPartitions(options);
                }
                else
                {
                    try
                    {
                        result = executeInternal(dataStore, options);

                        typedResult = (R)castToResultType(options, result);

                    }

                    catch (DataStoreException e)
                    {
                        // A retry happens only when the DataStoreException wraps one of these
                        // three Cassandra errors and a fallback consistency was given. It runs on
                        // a clone of the options set to the fallback level, and a failure of the
                        // retry itself propagates.
                        if ((e.getCause() instanceof UnavailableException ||
                             e.getCause() instanceof WriteTimeoutException ||
                             e.getCause() instanceof ReadTimeoutException) &&
                            options.getFallbackConsistency().isPresent())
                        {
                            result = executeInternal(dataStore, options.clone().consistency(options.getFallbackConsistency().get()));
                            return (R)castToResultType(options, result);
                        }
                        throw e;
                    }
                }
            }
            finally
            {
                // Runs on every exit, including the early returns and the rethrow above, so the
                // profiling timer stops once per execution.
                stopProfiling();
            }
            return typedResult;
        };
    }

	/**
	 * For Row results, a ROWS message becomes a lazy Guava view that wraps each row in a
	 * CassandraRow, and any other message kind becomes an empty list. Every other result type, and
	 * a null message, is returned as the raw ResultMessage.
	 */
	@SuppressWarnings("unchecked")
	protected static <R> R castToResultType(CqlStatement.Options<R> options, ResultMessage result) {
		if (options.resultType() == Row.class && result != null) {
            if (result.kind == ResultMessage.Kind.ROWS) {
                UntypedResultSet rows = UntypedResultSet.create(((ResultMessage.Rows) result).result);
				return (R) Iterables.transform(rows, r -> new CassandraRow(r));
            } else {
                return (R) Collections.emptyList();
            }
        } else {
			return (R) result;
        }
    }

    /**
     * Subclasses run the statement and return the raw Cassandra message; only failures thrown as
     * DataStoreException can trigger the fallback retry above.
     */
    protected abstract ResultMessage executeInternal(DataStore dataStore, CqlStatement.Options<?> options);

    protected abstract ByteBuffer queryForUnfilteredPartitions(CqlStatement.Options<?> options) throws DataStoreException;
}
