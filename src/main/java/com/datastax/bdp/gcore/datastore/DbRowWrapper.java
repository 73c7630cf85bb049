/*
 * Adapts one internal Cassandra storage row to the Row interface so callers can read columns by
 * name. Every typed getter goes through getBuf, which looks up the column in the table metadata.
 * Depending on the column kind, getBuf takes the raw bytes from the row's cell, its clustering
 * prefix or the supplied partition key components. The getter then decodes those bytes with the
 * matching Cassandra marshal type. Column names are gathered once and then cached.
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
import java.time.LocalTime;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.cassandra.config.CFMetaData;
import org.apache.cassandra.config.ColumnDefinition;
import org.apache.cassandra.cql3.ColumnIdentifier;
import org.apache.cassandra.db.marshal.BooleanType;
import org.apache.cassandra.db.marshal.BytesType;
import org.apache.cassandra.db.marshal.DecimalType;
import org.apache.cassandra.db.marshal.DoubleType;
import org.apache.cassandra.db.marshal.FloatType;
import org.apache.cassandra.db.marshal.InetAddressType;
import org.apache.cassandra.db.marshal.Int32Type;
import org.apache.cassandra.db.marshal.IntegerType;
import org.apache.cassandra.db.marshal.LongType;
import org.apache.cassandra.db.marshal.ShortType;
import org.apache.cassandra.db.marshal.SimpleDateType;
import org.apache.cassandra.db.marshal.TimeType;
import org.apache.cassandra.db.marshal.TimestampType;
import org.apache.cassandra.db.marshal.UTF8Type;
import org.apache.cassandra.db.marshal.UUIDType;
import org.apache.cassandra.utils.ByteBufferUtil;

/**
 * Wraps an internal Cassandra row; clustering and partition key values are
 * resolved through the table metadata and the supplied key components
 */
@SuppressWarnings("UnstableApiUsage")
public class DbRowWrapper implements Row
{
    private final org.apache.cassandra.db.rows.Row row;
    private final CFMetaData cfm;
    /**
     * Partition key values split into one buffer per key column. getBuf indexes this array by the
     * column's position in the partition key, so it needs one entry per partition key column of
     * cfm.
     */
    private final ByteBuffer[] keyComponents;
    /**
     * Filled on the first call to columns(). It is volatile so a set built by one thread is seen
     * whole by others; if two threads build it at once, both produce the same names.
     */
    private volatile Set<String> columnNameCache;

    public DbRowWrapper(org.apache.cassandra.db.rows.Row row,
                        ByteBuffer[] keyComponents,
                        CFMetaData cfm)
    {
        this.row = row;
        this.keyComponents = keyComponents;
        this.cfm = cfm;
    }

    /**
     * Counts distinct names including key columns. For example, a row with two regular columns, in
     * a table with one clustering and one partition key column, gives 4.
     */
    public int size()
    {
        return columns().size();
    }

    /**
     * Adds every clustering and partition key column from the table metadata to the columns the
     * row carries, because getBuf reads key values from the clustering and keyComponents rather
     * than from cells. The HashSet drops a name seen twice.
     */
    public Set<String> columns() {
        if (null == columnNameCache) {
            Set<String> names = new HashSet<>();
            for (ColumnDefinition cdef : row.columns())
                names.add(cdef.name.toString());
            for (ColumnDefinition cdef : cfm.clusteringColumns())
                names.add(cdef.name.toString());
            for (ColumnDefinition cdef : cfm.partitionKeyColumns())
                names.add(cdef.name.toString());
            columnNameCache = names;
        }
        return columnNameCache;
    }

    @SuppressWarnings("unchecked")
    private ByteBuffer getBuf(String column)
    {

        // The name is interned with its case kept, so lookup is exact: "Name" and "name" are
        // different columns.
        ColumnIdentifier cid = ColumnIdentifier.getInterned(column, true);
        ColumnDefinition cdef = cfm.getColumnDefinition(cid);

        if (null != cdef)
        {
            // Regular values come from the row's cell, clustering values from the row's clustering
            // at the column's position, and partition key values from keyComponents. Static
            // columns and any other kind throw IllegalStateException.
            switch (cdef.kind)
            {
                case REGULAR:
                    return row.getCell(cdef).value();
                case CLUSTERING:
                    return row.clustering().get(cdef.position());
                case PARTITION_KEY:
                    return keyComponents[cdef.position()];
                case STATIC:
                default:
                    String msg = String.format("Column \"%s\" has unsupported type \"%s\"", column, cdef.kind);
                    throw new IllegalStateException(msg);
            }
        }
        // Reached only when the table has no such column, which is reported as
        // IllegalArgumentException rather than as a null.
        String msg = String.format("A definition for column \"%s\" could not be found in %s", column, cfm);
        throw new IllegalArgumentException(msg);
    }

    public boolean has(String column)
    {
        return columns().contains(column);
    }

    public String getString(String column)
    {
        return UTF8Type.instance.compose(getBuf(column));
    }

    public boolean getBoolean(String column)
    {
        return BooleanType.instance.compose(getBuf(column));
    }

    public int getInteger(String column)
    {
        return Int32Type.instance.compose(getBuf(column));
    }

    public short getShort(String column)
    {
        return ShortType.instance.compose(getBuf(column));
    }

    public double getDouble(String column)
    {
        return DoubleType.instance.compose(getBuf(column));
    }

    public byte[] getBytes(String column)
    {
        // A null decode yields a null array; otherwise the buffer's remaining bytes are copied
        // into a new array.
        ByteBuffer bb = BytesType.instance.compose(getBuf(column));
        if (bb == null)
        {
            return null;
        }
        return ByteBufferUtil.getArray(bb);
    }

    public InetAddress getInetAddress(String column)
    {
        return InetAddressType.instance.compose(getBuf(column));
    }

    public UUID getUUID(String column)
    {
        return UUIDType.instance.compose(getBuf(column));
    }

    public Instant getInstant(String column)
    {
        Date d = TimestampType.instance.compose(getBuf(column));
        return d == null ? null : d.toInstant();
    }

    public LocalDate getDate(String column)
    {
        return BasicValueTypeInternal.Date.toJava(SimpleDateType.instance.compose(getBuf(column)));
    }

    public LocalTime getTime(String column)
    {
        return BasicValueTypeInternal.Time.toJava(TimeType.instance.compose(getBuf(column)));
    }

    /**
     * The column is read as a bigint through getLong and then converted by
     * BasicValueTypeInternal.Duration, so a duration has to be stored as a long.
     */
    public Duration getDuration(String column)
    {
        return BasicValueTypeInternal.Duration.toJava(getLong(column));
    }

    public long getLong(String column)
    {
        return LongType.instance.compose(getBuf(column));
    }

    public float getFloat(String column)
    {
        return FloatType.instance.compose(getBuf(column));
    }
    public BigInteger getBigInteger(String columnName)
    {
        return IntegerType.instance.compose(getBuf(columnName));
    }
    public BigDecimal getBigDecimal(String columnName)
    {
        return DecimalType.instance.compose(getBuf(columnName));
    }
    public Point getPoint(String column)
    {
        // slice() gives the parser its own position and limit over the same bytes, so parsing the
        // geometry leaves the row buffer's position where it was. The line and polygon getters
        // below do the same.
        return Point.fromWellKnownBinary(getBuf(column).slice());
    }
    public LineString getLineString(String column)
    {
        return LineString.fromWellKnownBinary(getBuf(column).slice());
    }
    public Polygon getPolygon(String column)
    {
        return Polygon.fromWellKnownBinary(getBuf(column).slice());
    }
}
