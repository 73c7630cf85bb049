/*
 * Describes a CQL statement and how it runs: the text, its bound values, the keyspace and table it
 * targets, and an Options builder for execution settings. Options is a mutable fluent builder
 * whose setters change and return the same object, so a chain of calls builds up a single
 * instance. Its factory methods fix the result type the executor should produce, and async
 * re-types that same object to a future of that result. Static helpers turn single binding values
 * into ByteBuffers and merge several statements into one batch. of and ofSolr split statements by
 * whether their text contains "solr_query".
 */
package com.datastax.bdp.gcore.datastore;

import com.datastax.dse.byos.shade.com.google.common.annotations.VisibleForTesting;
import com.datastax.dse.byos.shade.com.google.common.base.MoreObjects;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import org.apache.cassandra.auth.AuthenticatedUser;
import org.apache.cassandra.db.ConsistencyLevel;
import org.apache.cassandra.service.QueryState;
import org.apache.cassandra.service.pager.PagingState;
import org.apache.cassandra.transport.messages.ResultMessage;

/**
 * Defines a CQL statement.
 */
public interface CqlStatement extends Statement
{
    /**
     * Properties to apply to the statement.
     */
    public static class Options<R> implements Statement.Options<R, CqlStatement>, Cloneable
    {
        /**
         * Options producing row iterables, with every other field at its default.
         */
        public static Options<Iterable<Row>> EMPTY = rows();

        /**
         * An empty Optional means no explicit value was set; the getters then supply LOCAL_ONE or
         * SERIAL.
         */
        private Optional<ConsistencyLevel> consistency = Optional.empty();
        private Optional<ConsistencyLevel> serialConsistency = Optional.empty();
        private PagingState pagingState;
        /**
         * -1 means no page size was set; getPageSize returns it unchanged, so callers must treat
         * negative values as unset.
         */
        private int pageSize = -1;
        private boolean waitForSchemaAgreement = true;
        private Optional<AuthenticatedUser> user = Optional.empty();
        /**
         * Class token chosen by the factory method; async does not change it even though the
         * generic type becomes a CompletableFuture.
         */
        private Class<R> resultType;
        private ExecutorService executor;
        private boolean executeInternal = false;
        private Optional<QueryState> queryState = Optional.empty();
        private Optional<ConsistencyLevel> fallbackConsistency = Optional.empty();

        private Options(Class<R> resultType)
        {
            this.resultType = resultType;
        }

        public static Options<Iterable<Row>> rows()
        {
            // Row.class cannot be typed as Class<Iterable<Row>>, so the raw cast is what lets
            // rows() declare that result type.
            return new Options<Iterable<Row>>((Class) Row.class);
        }

        public static Options<ResultMessage> resultMessage()
        {
            return new Options<ResultMessage>(ResultMessage.class);
        }

        public static Options<ByteBuffer> unfilteredPartitions()
        {
            return new Options<ByteBuffer>(ByteBuffer.class);
        }
        
        public Options<R> consistency(ConsistencyLevel consistency)
        {
            this.consistency = Optional.of(consistency);
            return this;
        }

        public Options<R> fallbackConsistency(ConsistencyLevel fallbackConsistency)
        {
            this.fallbackConsistency = Optional.of(fallbackConsistency);
            return this;
        }

        public Options<R> serialConsistency(ConsistencyLevel serialConsistency)
        {
            this.serialConsistency = Optional.of(serialConsistency);
            return this;
        }

        public Options<R> pagingState(PagingState pagingState)
        {
            this.pagingState = pagingState;
            return this;
        }

        public Options<R> pageSize(int pageSize)
        {
            this.pageSize = pageSize;
            return this;
        }

        /**
         * An empty Optional or the anonymous user leaves any earlier user in place, so this setter
         * can set a user but never clear one.
         */
        public Options<R> user(Optional<AuthenticatedUser> user)
        {
            user.ifPresent(u -> {
                // The anonymous user is ignored and leaves the user unset.
                if(!(AuthenticatedUser.ANONYMOUS_USER.getName().equals(u.getName())))
                    this.user = user;
            });
            return this;
        }

        public ConsistencyLevel getConsistencyOrDefault()
        {
            // LOCAL_ONE is the consistency when none was set.
            return consistency.orElse(ConsistencyLevel.LOCAL_ONE);
        }

        public ConsistencyLevel getSerialConsistency()
        {
            // SERIAL is the serial consistency when none was set.
            return this.serialConsistency.orElse(ConsistencyLevel.SERIAL);
        }

        public Optional<ConsistencyLevel> getFallbackConsistency()
        {
            // Returned as the raw Optional, with no default, so callers can tell whether a
            // fallback was requested.
            return this.fallbackConsistency;
        }

        public Optional<AuthenticatedUser> getUser()
        {
            return user;
        }

        public int getPageSize()
        {
            return this.pageSize;
        }

        public PagingState getPagingState()
        {
            return this.pagingState;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            // Comparing exact classes rather than using instanceof keeps equality symmetric with
            // subclasses.
            if (o == null || getClass() != o.getClass()) return false;
            Options<?> options = (Options<?>)o;
            // resultType, executeInternal and queryState are not compared, so two option sets that
            // differ only in those fields are equal. hashCode uses the same fields, so equal
            // objects hash alike.
            return Objects.equals(pageSize, options.pageSize) &&
                   Objects.equals(consistency, options.consistency) &&
                   Objects.equals(serialConsistency, options.serialConsistency) &&
                   Objects.equals(fallbackConsistency, options.fallbackConsistency) &&
                   Objects.equals(pagingState, options.pagingState) &&
                   Objects.equals(user, options.user) &&
                   Objects.equals(waitForSchemaAgreement, options.waitForSchemaAgreement) &&
                   // Only whether an executor is set matters, not which one.
                   Objects.equals(executor != null, options.executor != null);
        }

        @Override
        public int hashCode()
        {
            // see note in equals
            return Objects.hash(consistency, serialConsistency, fallbackConsistency, pagingState, pageSize, user,
                                waitForSchemaAgreement, executor != null);
        }

        @Override
        public String toString()
        {
            return MoreObjects.toStringHelper(this)
                              .add("consistency", consistency)
                              .add("serialConsistency", serialConsistency)
                              .add("fallbackConsistency", fallbackConsistency)
                              .add("pagingState", pagingState)
                              .add("pageSize", pageSize)
                              .add("user", user)
                              .add("waitForSchemaAgreement", waitForSchemaAgreement)
                              .add("async", executor != null)
                              .toString();
        }

        public Options<R> waitForSchemaAgreement(boolean waitForSchemaAgreement)
        {
            this.waitForSchemaAgreement = waitForSchemaAgreement;
            return this;
        }

        public boolean waitForSchemaAgreement()
        {
            return waitForSchemaAgreement;
        }

        @Override
        public Class<R> resultType()
        {
            return resultType;
        }

        /**
         * Returns this same object under a new generic type and performs no copy. The unchecked
         * cast only changes the compile-time view, so callers must use the returned reference. A
         * non-null executor is what toString shows as async.
         */
        @SuppressWarnings("unchecked")
        public Options<CompletableFuture<R>> async(ExecutorService executor)
        {
            this.executor = executor;
            return (Options<CompletableFuture<R>>) this;
        }

        @Override
        public ExecutorService executor()
        {
            return executor;
        }

        /**
         * Sets a flag that callers read through isExecuteInternal; once set, the Options offers no
         * way to clear it.
         */
        @VisibleForTesting
        public Options<R> executeInternal()
        {
            executeInternal = true;
            return this;
        }

        public boolean isExecuteInternal()
        {
            return executeInternal;
        }

        public Options<R> queryState(Optional<QueryState> queryState)
        {
            this.queryState = queryState;
            return this;
        }

        public Optional<QueryState> queryState()
        {
            return queryState;
        }

        /**
         * Builds a field-by-field shallow copy with a new constructor rather than super.clone. The
         * Optionals, paging state and executor are shared with the original, which matters only if
         * those objects are mutable.
         */
        @Override
        protected Options<R> clone()
        {
            Options clone = new Options<>(resultType);
            clone.consistency = consistency;
            clone.serialConsistency = serialConsistency;
            clone.pagingState = pagingState;
            clone.pageSize = pageSize;
            clone.waitForSchemaAgreement = waitForSchemaAgreement;
            clone.user = user;
            clone.resultType = resultType;
            clone.executor = executor;
            clone.executeInternal = executeInternal;
            clone.fallbackConsistency = fallbackConsistency;
            clone.queryState = queryState;
            return clone;
        }
    }

    /**
     * Turns one binding into the ByteBuffer form Cassandra expects. null stays null, and a
     * ByteBuffer is returned as is. A byte[] is wrapped, which shares the array instead of copying
     * it. Any other value is looked up by its runtime class and converted with that value type. A
     * class with no registered type throws IllegalArgumentException.
     */
    static ByteBuffer serializeBinding(Object arg)
    {
        if (arg == null)
            return null;
        if (arg instanceof ByteBuffer)
            return (ByteBuffer)arg;
        if (arg instanceof byte[])
            return ByteBuffer.wrap((byte[])arg);
        else
        {
            // a Date maps to Timestamp, whose values are Instants
            if (arg instanceof Date)
                arg = ((Date) arg).toInstant();
            // The lookup uses the exact runtime class, so for a Date it uses the class of the
            // converted Instant.
            ValueTypeInternal type = BasicValueTypeInternal.getValueTypeFor(arg.getClass());
            if (type == null)
                throw new IllegalArgumentException("Type '" + arg.getClass() + "' is not supported");
            return type.getCassandraType().decompose(type.toCassandra(arg));
        }
    }

    /**
     * Builds a logged batch by delegating to join with logged set to true.
     */
    static CqlStatement loggedBatch(Collection<CqlStatement> statements)
    {
        return join(true, statements);
    }

    /**
     * Builds an unlogged batch; it shares the single-statement shortcut in join.
     */
    static CqlStatement unloggedBatch(Collection<CqlStatement> statements)
    {
        return join(false, statements);
    }

    /**
     * With exactly one statement, that statement comes back unwrapped and the logged flag is
     * ignored. Any other size, including zero, gives a BatchCqlStatement. For example, a list of
     * one statement returns that same object, and a list of three returns a batch of three.
     */
    static CqlStatement join(boolean logged, Collection<CqlStatement> statements)
    {
        if (statements.size() == 1)
            return statements.iterator().next();
        return new BatchCqlStatement(statements, logged);
    }

    /**
     * CQL statement of this Statement.
     */
    String statement();

    /**
     * Reports whether this statement groups several statements, as a BatchCqlStatement made by
     * join does.
     */
    boolean isBatch();

    /**
     * Any occurrence of "solr_query" in the text is rejected, even inside a literal or a longer
     * name. The varargs array goes through Arrays.asList, so the bindings list is fixed-size and
     * backed by that array.
     */
    static CqlStatement of(String statement, Object... bindings)
    {
        // If you create a statement with a "solr_query" bind, you must use ofSolr.
        Preconditions.checkArgument(!statement.contains("solr_query"), "Should not have contained solr_query");
        return new SingleCqlStatement(statement, Arrays.asList(bindings), false);
    }

    /**
     * @param statement A statement that may have a "solr_query" bind.
     * @return A CQL statement with a Solr query.
     */
    static CqlStatement ofSolr(String statement)
    {
        // If you create a statement ofSolr, it must have a "solr_query" bind.
        Preconditions.checkArgument(statement.contains("solr_query"), "Should have contained solr_query");
        // Solr statements start with no bindings; the true flag marks the statement as a Solr
        // query.
        return new SingleCqlStatement(statement, Collections.emptyList(), true);
    }

    /**
     * Values to bind to this statement.
     */
    List<Object> bindings();

    /**
     * Resolves a statement based on the given keyspace.
     */
    CqlStatement keyspace(String keyspace);

    /**
     * Allows injection of a table name into the query.
     */
    CqlStatement table(String table);

    /**
     * Performs the bindings in this statement.
     */
    CqlStatement bind(Object... bindings);

    /**
     * Replaces the given text with the given replacement.
     *
     * E.g., "SELECT FROM foo" +  replace("foo", "bar") -> "SELECT FROM bar"
     */
    CqlStatement replace(String search, String replacement);

    /**
     * Appends the given text to this statement.
     *
     * E.g., "SELECT FROM tbl" + append(" WHERE PARTITION_KEY = 'bar'") -> "SELECT FROM tbl WHERE PARTITION_KEY = 'bar'"
     */
    CqlStatement append(String text);
}
