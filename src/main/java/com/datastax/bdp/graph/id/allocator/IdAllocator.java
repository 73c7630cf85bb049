/*
 * Claims ranges of ids from a counter row using Cassandra lightweight transactions. A builder
 * fixes the table, the row key (partition hash and datacenter id), the id bounds and the two
 * consistency levels, and creates the table on build. getBlock reads the row's next id, checks
 * that the block fits below the bound, then conditionally inserts or advances the row. On a lost
 * race it reads again and retries, and each win yields a Block over the claimed ids.
 */
package com.datastax.bdp.graph.id.allocator;

import com.datastax.bdp.gcore.datastore.CqlStatement;
import com.datastax.bdp.gcore.datastore.DataStore;
import com.datastax.bdp.gcore.datastore.Row;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;

import java.util.Iterator;

import org.apache.cassandra.db.ConsistencyLevel;

/**
 * Hands out blocks of ids from one counter row of a table, (partition hash, datacenter) -> next
 * id. A block is claimed with a lightweight transaction, so no two allocators on the same row get
 * the same ids.
 */
public class IdAllocator {

    private final DataStore dataStore;
    private final String table;
    private final long idUpperBound;
    private final long idInitialValue;
    private final int partitionHash;
    private final short datacenterId;
    private final ConsistencyLevel ordinaryConsistency;
    private final ConsistencyLevel serialConsistency;

    private IdAllocator(Builder builder) {
        this.dataStore = builder.dataStore;
        // The qualified name is built once here and pasted into every statement of getBlock.
        this.table = DataStore.escapeName(builder.keyspace) + "." + DataStore.escapeName(builder.table);
        this.idUpperBound = builder.idUpperBound;
        this.idInitialValue = builder.idInitialValue;
        this.partitionHash = builder.partitionHash;
        this.datacenterId = builder.datacenterId;
        this.ordinaryConsistency = builder.ordinaryConsistency;
        this.serialConsistency = builder.serialConsistency;
    }

    /**
     * The next size ids; the upper bound itself is never handed out.
     */
    public Block getBlock(int size) {
        Preconditions.checkArgument(size > 0, "Block size must be positive");
        // Loops until a claim is applied; a failed condition means another allocator moved the row
        // between the read and the claim, so the row is read again.
        while (true) {
            Iterator<Row> current = execute(CqlStatement.of("SELECT next_id FROM " + table + " WHERE partition = ? AND datacenter = ?",
                    partitionHash, datacenterId), serialConsistency).iterator();
            boolean exists = current.hasNext();
            // A missing row means no block was claimed yet. With initial value 0 and size 100, the
            // block is 0..99 and the row is created holding 100.
            long start = exists ? current.next().getLong("next_id") : idInitialValue;
            // With bound 1000 and next id 950, a size of 50 passes (1000 <= 1000) and hands out
            // 950..999, while 51 throws.
            Preconditions.checkState(start + size <= idUpperBound, "No ids left below %s in %s", idUpperBound, table);
            // The update applies only if next_id still equals the value read, and the insert only
            // if the row is still absent, so two racing claims never both apply.
            CqlStatement claim = exists
                    ? CqlStatement.of("UPDATE " + table + " SET next_id = ? WHERE partition = ? AND datacenter = ? IF next_id = ?",
                            start + size, partitionHash, datacenterId, start)
                    : CqlStatement.of("INSERT INTO " + table + " (partition, datacenter, next_id) VALUES (?, ?, ?) IF NOT EXISTS",
                            partitionHash, datacenterId, start + size);
            Iterator<Row> result = execute(claim, ordinaryConsistency).iterator();
            // A conditional statement returns an [applied] column; false means the condition
            // failed and the loop retries.
            if (result.hasNext() && result.next().getBoolean("[applied]"))
                return new Block(start, size);
        }
    }

    /**
     * The select runs at the serial level, so it sees completed lightweight transactions. The
     * claims run at the ordinary level, with the serial level always set for their conditional
     * phase.
     */
    private Iterable<Row> execute(CqlStatement statement, ConsistencyLevel consistency) {
        return dataStore.execute(CqlStatement.Options.rows().consistency(consistency).serialConsistency(serialConsistency), statement);
    }

    /**
     * Ids start, start + 1, ... start + size - 1.
     */
    public static final class Block {
        private final long start;
        private final int size;

        Block(long start, int size) {
            this.start = start;
            this.size = size;
        }

        /**
         * checkElementIndex throws for index < 0 or >= size, so a block with start 500 and size 10
         * gives ids 500..509.
         */
        public long getId(int index) {
            Preconditions.checkElementIndex(index, size);
            return start + index;
        }
    }

    /**
     * Allocators over the counter table of a keyspace; build() creates the table if it is missing.
     */
    public static class Builder {
        private final DataStore dataStore;
        private final String keyspace;
        private final String table;
        /**
         * Unset fields keep these: no bound below Long.MAX_VALUE, initial id 0, partition 0,
         * datacenter 0, QUORUM and SERIAL.
         */
        private long idUpperBound = Long.MAX_VALUE;
        private long idInitialValue;
        private int partitionHash;
        private short datacenterId;
        private ConsistencyLevel ordinaryConsistency = ConsistencyLevel.QUORUM;
        private ConsistencyLevel serialConsistency = ConsistencyLevel.SERIAL;

        public Builder(DataStore dataStore, String keyspace, String table) {
            this.dataStore = dataStore;
            this.keyspace = keyspace;
            this.table = table;
        }

        public Builder idUpperBound(long idUpperBound) {
            this.idUpperBound = idUpperBound;
            return this;
        }

        public Builder idInitialValue(long idInitialValue) {
            this.idInitialValue = idInitialValue;
            return this;
        }

        public Builder partitionHash(int partitionHash) {
            this.partitionHash = partitionHash;
            return this;
        }

        public Builder datacenterId(short datacenterId) {
            this.datacenterId = datacenterId;
            return this;
        }

        public Builder ordinaryConsistency(ConsistencyLevel ordinaryConsistency) {
            this.ordinaryConsistency = ordinaryConsistency;
            return this;
        }

        public Builder serialConsistency(ConsistencyLevel serialConsistency) {
            this.serialConsistency = serialConsistency;
            return this;
        }

        /**
         * Table creation runs on every build. The key is the composite (partition, datacenter), so
         * each pair has its own counter.
         */
        public IdAllocator build() {
            dataStore.maybeCreateTable(keyspace, table, String.format(
                    "CREATE TABLE IF NOT EXISTS %s.%s (partition int, datacenter smallint, next_id bigint, PRIMARY KEY ((partition, datacenter)))",
                    DataStore.escapeName(keyspace), DataStore.escapeName(table)));
            return new IdAllocator(this);
        }
    }
}
