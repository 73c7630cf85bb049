/*
 * Keeps one dataspace's shared data in memory as a MarshallingCache that is replaced whole, never
 * edited in place, whenever a refresh or a commit brings a new version. Reads go through Views
 * over whichever cache they picked up; a builder edits a cache derived from the current one, and
 * commit compares it with its base to write only deletes, inserts and the version guard. Both
 * paths end in swap, which also files each versioned cache by its millisecond time for viewAt, and
 * listeners are told outside the lock.
 */
package com.datastax.bdp.gcore.shareddata;

import com.datastax.bdp.gcore.context.Context;
import com.datastax.bdp.gcore.datastore.CqlStatement;
import com.datastax.bdp.gcore.datastore.DataStore;
import com.datastax.bdp.gcore.inject.Scheduled;
import com.datastax.bdp.gcore.time.TimeProvider;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;
import com.datastax.dse.byos.shade.com.google.common.net.InetAddresses;
import com.datastax.dse.byos.shade.com.google.inject.assistedinject.Assisted;
import com.datastax.dse.byos.shade.javax.inject.Inject;
import com.datastax.dse.byos.shade.javax.inject.Provider;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.InetAddress;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.apache.cassandra.cql3.UntypedResultSet;
import org.apache.cassandra.transport.messages.ResultMessage;
import org.apache.cassandra.utils.UUIDGen;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared data kept in the table shared_data of the keyspace, one partition per dataspace, with the
 * version (a timeuuid) as a static column. A commit writes its changes in one conditional batch that
 * applies only while the version is still the one the mutation started from. Other instances see
 * the change when they refresh, which they do every {@value #REFRESH_SECONDS} seconds.
 */
public class SharedDataImpl extends AbstractData implements SharedData {
    private static final Logger logger = LoggerFactory.getLogger(SharedDataImpl.class);
    static final String TABLE = "shared_data";
    /**
     * Serves as both the first delay and the period, since the constructor has already loaded
     * once.
     */
    private static final long REFRESH_SECONDS = 5;

    private final ObjectMapper mapper;
    private final TimeProvider timeProvider;
    private final DataStore dataStore;
    private final String keyspace;
    private final String dataspace;
    /**
     * Copy-on-write, so listeners can be added or removed from other threads while a notification
     * walks a copy.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /** The versions seen by this instance, by their time in ms. */
    private final TreeMap<Long, MarshallingCache> versions = new TreeMap<>();
    private final ScheduledFuture<?> refresher;
    /**
     * Volatile so that lock-free readers such as mutationBuilder and consistentRead see the latest
     * swap; it is only written inside swap, under the lock.
     */
    private volatile MarshallingCache cache;

    @Inject
    public SharedDataImpl(Provider<Context> context,
                          ObjectMapper mapper,
                          TimeProvider timeProvider,
                          DataStore dataStore,
                          @Scheduled ScheduledExecutorService scheduler,
                          @Assisted("system") boolean system,
                          @Assisted("keyspace") String keyspace,
                          @Assisted("dataspace") String dataspace) {
        this.mapper = mapper;
        this.timeProvider = timeProvider;
        this.dataStore = dataStore;
        this.keyspace = keyspace;
        this.dataspace = dataspace;
        // Only the system instance creates the keyspace, and as a local one; the others expect it
        // to exist.
        if (system && !dataStore.keyspaceExists(keyspace))
            dataStore.createLocalKeyspace(keyspace);
        // The version is static, so there is one per dataspace partition, which is what commit's
        // IF condition compares.
        dataStore.maybeCreateTable(keyspace, TABLE, String.format(
                "CREATE TABLE IF NOT EXISTS %s.%s (dataspace text, namespace text, name text, kind text, value text, "
                + "version timeuuid static, PRIMARY KEY (dataspace, namespace, name))",
                DataStore.escapeName(keyspace), TABLE));
        // A null-version empty cache, so that the first refresh has something to compare with; an
        // empty table also loads with a null version and so changes nothing.
        this.cache = new MarshallingCache(null, Collections.emptyMap(), mapper);
        // This first load is synchronous, so a failure here throws RefreshException out of the
        // constructor, while later failures are only logged.
        refresh();
        this.refresher = scheduler.scheduleAtFixedRate(() -> {
            // Catching here keeps one failed run from suppressing all later runs of the fixed-rate
            // task.
            try {
                refresh();
            } catch (RuntimeException e) {
                logger.warn("Shared data refresh failed; it is tried again in {} s", REFRESH_SECONDS, e);
            }
        }, REFRESH_SECONDS, REFRESH_SECONDS, TimeUnit.SECONDS);
    }

    @Override
    protected MarshallingCache getCache() {
        return cache;
    }

    @Override
    public void refresh() {
        MarshallingCache loaded;
        try {
            loaded = load();
        } catch (RuntimeException e) {
            throw new RefreshException("Could not read the shared data of " + dataspace, e);
        }
        MarshallingCache old;
        synchronized (this) {
            old = cache;
            // The same version means nothing changed; two null versions count as equal, so an
            // empty table stays silent.
            if (Objects.equals(old.getUUID(), loaded.getUUID()))
                return;
            swap(loaded);
        }
        // Listeners run after the monitor is released, so they may call back into this object.
        notifyListeners(old, loaded, NULL_LISTENER);
    }

    private MarshallingCache load() {
        UntypedResultSet rows = query(String.format("SELECT namespace, name, kind, value, version FROM %s.%s WHERE dataspace = ?",
                                                    DataStore.escapeName(keyspace), TABLE), dataspace);
        UUID version = null;
        Map<Data.Key<?>, MarshallingCache.TimestampedValue> values = new HashMap<>();
        for (UntypedResultSet.Row row : rows) {
            // The static column has the same value on every row of the partition, so the last
            // row's value is the version.
            version = row.has("version") ? row.getUUID("version") : null;
            // A partition holding only the static version returns a row with no name; it sets the
            // version but adds no value.
            if (row.has("name"))
                values.put(Data.Namespace.forName(row.getString("namespace")).key(row.getString("name")),
                           new MarshallingCache.TimestampedValue(unmarshal(row.getString("kind"), row.getString("value")), version));
        }
        return new MarshallingCache(version, values, mapper);
    }

    private UntypedResultSet query(String cql, Object... bindings) {
        ResultMessage result = dataStore.execute(CqlStatement.Options.resultMessage(), CqlStatement.of(cql, bindings));
        // The cast holds because query is only used for SELECTs, which return rows.
        return UntypedResultSet.create(((ResultMessage.Rows) result).result);
    }

    /** Makes the version current and keeps it for viewAt. */
    private synchronized void swap(MarshallingCache next) {
        cache = next;
        // The null-version empty cache is never filed, so viewAt builds a fresh empty one instead.
        if (next.getUUID() != null)
            versions.put(UUIDGen.unixTimestamp(next.getUUID()), next);
    }

    private void notifyListeners(MarshallingCache old, MarshallingCache next, Listener extra) {
        Data oldData = new View(old);
        Data newData = new View(next);
        // Every listener runs even after one fails; only the first failure is thrown, wrapped, and
        // later ones are not reported.
        RuntimeException failure = null;
        List<Listener> all = new ArrayList<>(listeners);
        // The commit's own listener runs last, after the registered ones.
        all.add(extra);
        for (Listener listener : all) {
            try {
                listener.changed(oldData, newData);
            } catch (RuntimeException e) {
                if (failure == null)
                    failure = new ListenerException("A listener of the shared data of " + dataspace + " failed", e);
            }
        }
        if (failure != null)
            throw failure;
    }

    @Override
    public MutationBuilder mutationBuilder() {
        // The cache is read once, so the builder's base and its edited cache start from the same
        // version, which gets a new timeuuid.
        MarshallingCache base = cache;
        return new Builder(base, base.mutation(timeProvider.uuid()));
    }

    @Override
    public void consistentRead(ConsistentOperation operation) {
        // The operation sees one version for its whole run, even if a refresh swaps the cache
        // meanwhile.
        operation.execute(new View(cache));
    }

    @Override
    public synchronized Data viewAt(@Nonnull Instant timestamp) {
        // With versions at 1000 and 2000 ms, asking for 1500 gives the 1000 version, and asking
        // for 500 gives an empty view.
        Map.Entry<Long, MarshallingCache> version = versions.floorEntry(timestamp.toEpochMilli());
        return new View(version == null ? new MarshallingCache(null, Collections.emptyMap(), mapper) : version.getValue());
    }

    @Override
    public void registerListener(@Nonnull Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregisterListener(@Nonnull Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void close() {
        // A refresh already running is allowed to finish.
        refresher.cancel(false);
    }

    /**
     * Writes the builder's changes if the stored version is still its base, then makes its version
     * current and tells the listeners. A builder that changes nothing writes and tells nothing.
     */
    private void commit(MarshallingCache base, MarshallingCache next, Listener extra) {
        String table = DataStore.escapeName(keyspace) + "." + TABLE;
        List<CqlStatement> statements = new ArrayList<>();
        for (Data.Key<?> key : base.keySet()) {
            // Keys present in the base but gone from the edited cache become DELETEs.
            if (!next.getValues().containsKey(key))
                statements.add(CqlStatement.of("DELETE FROM " + table + " WHERE dataspace = ? AND namespace = ? AND name = ?",
                                               dataspace, key.namespace().name(), key.name()));
        }
        for (Map.Entry<Data.Key<?>, MarshallingCache.TimestampedValue> e : next.getValues().entrySet()) {
            MarshallingCache.TimestampedValue before = base.getValues().get(e.getKey());
            Object raw = e.getValue().getValue();
            // Compares the marshalled forms, so a value rewritten to equal text, JSON included,
            // writes nothing.
            if (before == null || !before.getValue().equals(raw))
                statements.add(CqlStatement.of("INSERT INTO " + table + " (dataspace, namespace, name, kind, value) VALUES (?, ?, ?, ?, ?)",
                                               dataspace, e.getKey().namespace().name(), e.getKey().name(), kind(raw), text(raw)));
        }
        // No changes means no version bump, no write and no notification.
        if (statements.isEmpty())
            return;
        // Every statement targets the same dataspace partition, which a conditional batch needs;
        // with a null base the condition asks that no version be stored yet.
        statements.add(CqlStatement.of("UPDATE " + table + " SET version = ? WHERE dataspace = ? IF version = ?",
                                       next.getUUID(), dataspace, base.getUUID()));
        boolean applied;
        try {
            ResultMessage result = dataStore.execute(CqlStatement.Options.resultMessage(), CqlStatement.loggedBatch(statements));
            // A conditional batch answers with one row whose [applied] column tells whether the
            // condition held.
            applied = UntypedResultSet.create(((ResultMessage.Rows) result).result).one().getBoolean("[applied]");
        } catch (RuntimeException e) {
            throw new CommitException("Could not commit the shared data of " + dataspace, e);
        }
        // Another writer moved the version first; the current cache is left as it was and nothing
        // is notified.
        if (!applied)
            throw new ConcurrentModificationException("The shared data of " + dataspace + " changed since version " + base.getUUID(), null);
        MarshallingCache committed = new MarshallingCache(next.getUUID(), next.getValues(), mapper);
        swap(committed);
        notifyListeners(base, committed, extra);
    }

    /** The raw form of a value: the simple types as they are, an enum by name, other data as JSON. */
    private Object marshal(Object value) {
        // Each of these types round-trips through kind, text and unmarshal.
        if (value instanceof String || value instanceof Integer || value instanceof Long || value instanceof Double
            || value instanceof Float || value instanceof Boolean || value instanceof Instant || value instanceof Duration
            || value instanceof InetAddress)
            return value;
        // An enum is stored as its name, so its kind is String and it reads back as a String.
        if (value instanceof Enum)
            return ((Enum<?>) value).name();
        // Any other value must be Mutable or Immutable and is stored as JSON text, again of kind
        // String.
        Preconditions.checkArgument(value instanceof Mutable || value instanceof Immutable,
                                    "%s must implement either Mutable or Immutable", value.getClass());
        try {
            return mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Can't store " + value, e);
        }
    }

    private static String kind(Object raw) {
        // The concrete classes are Inet4Address or Inet6Address, so a fixed kind is needed for
        // unmarshal to match it.
        return raw instanceof InetAddress ? "InetAddress" : raw.getClass().getSimpleName();
    }

    private static String text(Object raw) {
        // A bare address literal, which InetAddresses.forString parses back without a name lookup.
        return raw instanceof InetAddress ? ((InetAddress) raw).getHostAddress() : raw.toString();
    }

    private static Object unmarshal(String kind, String text) {
        switch (kind) {
            case "String": return text;
            case "Integer": return Integer.valueOf(text);
            case "Long": return Long.valueOf(text);
            case "Double": return Double.valueOf(text);
            case "Float": return Float.valueOf(text);
            case "Boolean": return Boolean.valueOf(text);
            // Instant and Duration write ISO-8601 text, such as PT5S, which these parse methods
            // read back.
            case "Instant": return Instant.parse(text);
            case "Duration": return Duration.parse(text);
            case "InetAddress": return InetAddresses.forString(text);
            // One unknown kind fails the whole load, and so the refresh, with RefreshException.
            default: throw new IllegalStateException("Unknown kind of stored value: " + kind);
        }
    }

    /** A read-only view of one version. */
    private static class View extends AbstractData {
        private final MarshallingCache version;

        View(MarshallingCache version) {
            this.version = version;
        }

        @Override
        protected MarshallingCache getCache() {
            return version;
        }
    }

    /**
     * Reads through a builder see its pending edits, because its cache is the edited one.
     */
    private class Builder extends AbstractData implements MutationBuilder {
        private final MarshallingCache base;
        private final MarshallingCache next;

        Builder(MarshallingCache base, MarshallingCache next) {
            this.base = base;
            this.next = next;
        }

        @Override
        protected MarshallingCache getCache() {
            return next;
        }

        @Override
        public <ValueType> MutationBuilder put(@Nonnull Key<ValueType> key, @Nonnull ValueType value) {
            // The marshalled value is stamped with the new version's UUID.
            next.put(key, new MarshallingCache.TimestampedValue(marshal(value), next.getUUID()));
            return this;
        }

        @Override
        public MutationBuilder remove(@Nonnull Key<?> key) {
            next.remove(key);
            return this;
        }

        @Override
        public void commit() {
            commit(NULL_LISTENER);
        }

        @Override
        public void commit(Listener listener) {
            // Commits against the base captured when the builder was made; if a refresh has moved
            // on since, the condition fails.
            SharedDataImpl.this.commit(base, next, listener);
        }

        @Override
        public Data snapshot() {
            // Wraps the edited values in a new cache under the pending version.
            return new View(new MarshallingCache(next.getUUID(), next.getValues(), mapper));
        }
    }
}
