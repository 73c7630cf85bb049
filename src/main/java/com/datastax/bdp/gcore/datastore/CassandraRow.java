/*
 * Exposes a Cassandra `UntypedResultSet.Row` through the `Row` interface without converting it up
 * front. Simple types delegate to the wrapped row's own getters. Floats, big numbers, dates, times
 * and geometries are decoded from the raw column bytes with Cassandra marshal types or the
 * driver's well-known-binary parsers. How missing values are handled differs per getter, so
 * callers should check `has` first where null matters.
 */
package com.datastax.bdp.gcore.datastore;

import com.datastax.driver.dse.geometry.LineString;
import com.datastax.driver.dse.geometry.Point;
import com.datastax.driver.dse.geometry.Polygon;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.cassandra.cql3.ColumnSpecification;
import org.apache.cassandra.cql3.UntypedResultSet;
import org.apache.cassandra.db.marshal.DecimalType;
import org.apache.cassandra.db.marshal.FloatType;
import org.apache.cassandra.db.marshal.IntegerType;
import org.apache.cassandra.db.marshal.SimpleDateType;
import org.apache.cassandra.db.marshal.TimeType;
import org.apache.cassandra.serializers.SimpleDateSerializer;
import org.apache.cassandra.utils.ByteBufferUtil;

/**
 * Implementation of {@link Row} based on the Cassandra {@link UntypedResultSet.Row}.
 */
public final class CassandraRow implements Row {

    private final UntypedResultSet.Row row;

    /**
     * Constructs a row based on a Cassandra row.
     *
     * @param row the Cassandra row
     */
    public CassandraRow(UntypedResultSet.Row row) {
        this.row = row;
    }

    @Override
    public int size() {
        // Counts every column in the result, including those with no value. A row with 3 columns,
        // one of them null, has size 3 while `columns()` returns 2 names.
        return row.getColumns().size();
    }

    @Override
    public Set<String> columns() {
        // A new set is built on each call and holds only the columns that have a value.
        Set<String> columns = new HashSet<>();
        for (ColumnSpecification spec : row.getColumns()) {
            String name = spec.name.toString();
            if (row.has(name)) {
                columns.add(name);
            }
        }
        return columns;
    }

    @Override
    public boolean has(String column) {
        return row.has(column);
    }

    @Override
    public String getString(String column) {
        return row.getString(column);
    }

    @Override
    public boolean getBoolean(String column) {
        return row.getBoolean(column);
    }

    @Override
    public int getInteger(String column) {
        return row.getInt(column);
    }

    @Override
    public short getShort(String column) {
        return row.getShort(column);
    }

    @Override
    public double getDouble(String column) {
        return row.getDouble(column);
    }

    @Override
    public byte[] getBytes(String column) {
        ByteBuffer bb = row.getBytes(column);
        // A missing value yields null instead of an empty array. Otherwise the buffer's remaining
        // bytes are returned as an array.
        if (bb == null) {
            return null;
        }

        return ByteBufferUtil.getArray(bb);
    }

    @Override
    public InetAddress getInetAddress(String column) {
        return row.getInetAddress(column);
    }

    @Override
    public UUID getUUID(String column) {
        return row.getUUID(column);
    }

    @Override
    public Instant getInstant(String column) {
        Date timestamp = row.getTimestamp(column);
        // A null timestamp maps to a null `Instant`.
        return timestamp == null ? null : timestamp.toInstant();
    }

    @Override
    public LocalDate getDate(String column) {
        // The stored value is a day count. It is converted to milliseconds and read in UTC, so the
        // resulting date does not shift with the JVM's time zone.
        Integer days = SimpleDateType.instance.compose(row.getBytes(column));
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(SimpleDateSerializer.dayToTimeInMillis(days)),
            ZoneId.of("UTC")).toLocalDate();
    }

    @Override
    public LocalTime getTime(String column) {
        Long nanosOfDay = TimeType.instance.compose(row.getBytes(column));
        // The value is nanoseconds since midnight; for example, 3,600,000,000,000 gives 01:00.
        return LocalTime.ofNanoOfDay(nanosOfDay);
    }

    @Override
    public Duration getDuration(String column) {
        // A missing column yields null. Otherwise the long is taken as milliseconds, so 1500 gives
        // PT1.5S.
        Long duration = row.has(column) ? row.getLong(column) : null;
        return duration == null ? null : Duration.ofMillis(duration);
    }

    @Override
    public long getLong(String column) {
        return row.getLong(column);
    }

    @Override
    public float getFloat(String column) {
        // Decoded from raw bytes with Cassandra's float type, since the wrapped row is not used
        // for this conversion.
        return FloatType.instance.compose(row.getBytes(column));
    }

    @Override
    public BigInteger getBigInteger(String column) {
        return IntegerType.instance.compose(row.getBytes(column));
    }

    @Override
    public BigDecimal getBigDecimal(String column) {
        return DecimalType.instance.compose(row.getBytes(column));
    }

    @Override
    public Point getPoint(String column) {
        // `slice()` hands the parser an independent view, so parsing does not move the row
        // buffer's position and later reads of the same column still see all bytes.
        return Point.fromWellKnownBinary(row.getBytes(column).slice());
    }

    @Override
    public LineString getLineString(String column) {
        return LineString.fromWellKnownBinary(row.getBytes(column).slice());
    }

    @Override
    public Polygon getPolygon(String column) {
        return Polygon.fromWellKnownBinary(row.getBytes(column).slice());
    }

    @Override
    public String toString() {
        return "CassandraRow[" + row.toString() + "]";
    }
}
