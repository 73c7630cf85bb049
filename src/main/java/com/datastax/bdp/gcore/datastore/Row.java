/*
 * Defines read access to one result row by column name, with one getter per value type. The
 * default get(Column) picks the getter from the column's value type and boxes primitive results,
 * so callers can read a typed Column without choosing the method themselves. applied() reads the
 * outcome of a conditional statement.
 */
package com.datastax.bdp.gcore.datastore;

import com.datastax.driver.dse.geometry.LineString;
import com.datastax.driver.dse.geometry.Point;
import com.datastax.driver.dse.geometry.Polygon;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Set;
import java.util.UUID;

public interface Row
{
    int size();

    Set<String> columns();

    boolean has(String column);

    String getString(String column);

    boolean getBoolean(String column);

    int getInteger(String column);

    short getShort(String column);

    double getDouble(String column);

    byte[] getBytes(String column);

    InetAddress getInetAddress(String column);

    UUID getUUID(String column);

    Instant getInstant(String column);

    LocalDate getDate(String column);

    LocalTime getTime(String column);

    Duration getDuration(String column);

    long getLong(String column);

    float getFloat(String column);
    
    /**
     * Matches by name only; the column's value type is not checked.
     */
    default boolean has(Column column)
    {
        return has(column.name());
    }
    BigInteger getBigInteger(String column);
    BigDecimal getBigDecimal(String column);
    Point getPoint(String column);
    LineString getLineString(String column);
    Polygon getPolygon(String column);



    /**
     * Returns null when the row lacks the column, instead of calling a getter. Types are compared
     * by identity against the BasicValueTypeInternal constants, and the result is cast unchecked,
     * so a Column whose T does not match its value type fails only where the caller uses the
     * value. For example, a Column<Long> of type Bigint reads getLong and boxes the result with
     * Long.valueOf.
     */
    default <T> T get(Column<T> column)
    {
        String columnName = column.name();
        ValueTypeInternal dataType = column.valueType();

        if (!has(columnName))
            return null;

        if (dataType == BasicValueTypeInternal.Text)
            return (T) getString(columnName);
        if (dataType == BasicValueTypeInternal.Boolean)
            return (T) Boolean.valueOf(getBoolean(columnName));
        if (dataType == BasicValueTypeInternal.Int)
            return (T) Integer.valueOf(getInteger(columnName));
        if (dataType == BasicValueTypeInternal.Double)
            return (T) Double.valueOf(getDouble(columnName));
        if (dataType == BasicValueTypeInternal.Blob)
            return (T) getBytes(columnName);
        if (dataType == BasicValueTypeInternal.Inet)
            return (T) getInetAddress(columnName);
        if (dataType == BasicValueTypeInternal.Uuid)
            return (T) getUUID(columnName);
        if (dataType == BasicValueTypeInternal.Timestamp)
            return (T) getInstant(columnName);
        if (dataType == BasicValueTypeInternal.Date)
            return (T) getDate(columnName);
        if (dataType == BasicValueTypeInternal.Time)
            return (T) getTime(columnName);
        if (dataType == BasicValueTypeInternal.Duration)
            return (T) getDuration(columnName);
        if (dataType == BasicValueTypeInternal.Bigint)
            return (T) Long.valueOf(getLong(columnName));
        if (dataType == BasicValueTypeInternal.Float)
            return (T) Float.valueOf(getFloat(columnName));
        if (dataType == BasicValueTypeInternal.Smallint)
            return (T) Short.valueOf(getShort(columnName));
        if (dataType == BasicValueTypeInternal.Varint)
            return (T) getBigInteger(columnName);
        if (dataType == BasicValueTypeInternal.Decimal)
            return (T) getBigDecimal(columnName);
        if (dataType == BasicValueTypeInternal.Point)
            return (T) getPoint(columnName);
        if (dataType == BasicValueTypeInternal.Polygon)
            return (T) getPolygon(columnName);
        if (dataType == BasicValueTypeInternal.Linestring)
            return (T) getLineString(columnName);

        // Any value type with no branch above, including one not from BasicValueTypeInternal, ends
        // here.
        throw new AssertionError("Unrecognised datatype " + dataType);
    }

    /**
     * Conditional CQL statements report success in an "[applied]" boolean column. A result without
     * that column, such as one from a plain statement, counts as not applied.
     */
    default boolean applied()
    {
        if (has("[applied]"))
            return getBoolean( "[applied]");
        return false;
    }
}
