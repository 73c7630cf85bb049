package com.datastax.bdp.gcore.datastore;

import com.datastax.bdp.graph.api.model.BasicValueType;
import com.datastax.bdp.graph.api.model.ValueType;
import com.datastax.driver.dse.geometry.LineString;
import com.datastax.driver.dse.geometry.Point;
import com.datastax.driver.dse.geometry.Polygon;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;
import com.datastax.dse.byos.shade.com.google.common.collect.ImmutableMap;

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
import java.time.ZoneOffset;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import org.apache.cassandra.db.marshal.AbstractType;
import org.apache.cassandra.db.marshal.BooleanType;
import org.apache.cassandra.db.marshal.BytesType;
import org.apache.cassandra.db.marshal.DecimalType;
import org.apache.cassandra.db.marshal.DoubleType;
import org.apache.cassandra.db.marshal.FloatType;
import org.apache.cassandra.db.marshal.InetAddressType;
import org.apache.cassandra.db.marshal.Int32Type;
import org.apache.cassandra.db.marshal.IntegerType;
import org.apache.cassandra.db.marshal.LineStringType;
import org.apache.cassandra.db.marshal.LongType;
import org.apache.cassandra.db.marshal.PointType;
import org.apache.cassandra.db.marshal.PolygonType;
import org.apache.cassandra.db.marshal.ShortType;
import org.apache.cassandra.db.marshal.SimpleDateType;
import org.apache.cassandra.db.marshal.TimeType;
import org.apache.cassandra.db.marshal.TimestampType;
import org.apache.cassandra.db.marshal.UTF8Type;
import org.apache.cassandra.db.marshal.UUIDType;
import org.apache.cassandra.serializers.SimpleDateSerializer;
import org.apache.cassandra.utils.ByteBufferUtil;

/**
 * Maps each graph scalar value type to a Cassandra marshal type, a Java class, a CQL type name and
 * three conversions: Java to Cassandra value, Cassandra value back to Java, and Java value to a
 * Solr string. Plain constants use identity conversions and String.valueOf, while the time,
 * duration, blob, inet and geometry constants supply their own. getInternalTypeFor finds a
 * constant from the public BasicValueType through a fixed map, and getValueTypeFor finds one from
 * a Java class through a map of every constant plus subclass rules. Conversion errors are
 * swallowed and return null.
 */
public enum BasicValueTypeInternal implements ValueTypeInternal
{
    Boolean(BooleanType.instance, Boolean.class, "boolean"),
    Smallint(ShortType.instance, Short.class, "smallint"),
    Int(Int32Type.instance, Integer.class, "int"),
    Bigint(LongType.instance, Long.class, "bigint"),
    Float(org.apache.cassandra.db.marshal.FloatType.instance, Float.class, "float"),
    Double(DoubleType.instance, Double.class, "double"),
    Decimal(org.apache.cassandra.db.marshal.DecimalType.instance, BigDecimal.class, "decimal"),
    Varint(IntegerType.instance, BigInteger.class, "varint"),
    /**
     * Timestamps are Instant in Java and java.util.Date for Cassandra, so only millisecond
     * precision survives: an Instant 1,500,000 ns past a second comes back 1,000,000 ns past it. A
     * null Date maps back to null, while a null Instant throws inside the lambda and toCassandra
     * turns that into null.
     */
    Timestamp(org.apache.cassandra.db.marshal.TimestampType.instance, Instant.class, "timestamp", (instant) -> new java.util.Date(instant.toEpochMilli()), (date) -> {
        if (date == null)
            return null;

        return date.toInstant();
    }),
    /**
     * Duration has no CQL type of its own and is stored as a bigint count of milliseconds.
     * Duration.ofSeconds(2) becomes 2000L, its Solr string is "2000", and sub-millisecond parts
     * are dropped.
     */
    Duration(org.apache.cassandra.db.marshal.LongType.instance, java.time.Duration.class, "bigint", (duration) -> duration.toMillis(), (millis) -> millis == null ? null : java.time.Duration.ofMillis(millis),
             (duration) -> String.valueOf(duration.toMillis())),
    Text(UTF8Type.instance, String.class, "text"),
    Uuid(UUIDType.instance, java.util.UUID.class, "uuid"),
    Inet(org.apache.cassandra.db.marshal.InetAddressType.instance, InetAddress.class, "inet", Function.identity(), Function.identity(),
         InetAddress::getHostAddress),
    /**
     * Blob is byte[] in Java and a ByteBuffer for Cassandra; ByteBuffer::wrap shares the array
     * without copying it.
     */
    Blob(org.apache.cassandra.db.marshal.BytesType.instance, byte[].class, "blob", ByteBuffer::wrap, ByteBufferUtil::getArray),
    /**
     * Each geometry constant converts between the driver's geometry class and Cassandra's own
     * through well-known-binary bytes, serializing on one side and parsing on the other; its CQL
     * name is a quoted custom type name.
     */
    Point(org.apache.cassandra.db.marshal.PointType.instance, com.datastax.driver.dse.geometry.Point.class, "'PointType'",
          (dse) -> org.apache.cassandra.db.marshal.geometry.Point.serializer.fromWellKnownBinary(dse.asWellKnownBinary()),
          (c) -> com.datastax.driver.dse.geometry.Point.fromWellKnownBinary(org.apache.cassandra.db.marshal.geometry.Point.serializer.toWellKnownBinary(c))),
    Linestring(org.apache.cassandra.db.marshal.LineStringType.instance, com.datastax.driver.dse.geometry.LineString.class, "'LineStringType'",
               (dse) -> org.apache.cassandra.db.marshal.geometry.LineString.serializer.fromWellKnownBinary(dse.asWellKnownBinary()),
               (c) -> com.datastax.driver.dse.geometry.LineString.fromWellKnownBinary(org.apache.cassandra.db.marshal.geometry.LineString.serializer.toWellKnownBinary(c))),
    Polygon(org.apache.cassandra.db.marshal.PolygonType.instance, com.datastax.driver.dse.geometry.Polygon.class, "'PolygonType'",
            (dse) -> org.apache.cassandra.db.marshal.geometry.Polygon.serializer.fromWellKnownBinary(dse.asWellKnownBinary()),
            (c) -> com.datastax.driver.dse.geometry.Polygon.fromWellKnownBinary(org.apache.cassandra.db.marshal.geometry.Polygon.serializer.toWellKnownBinary(c))),
	/**
	 * A date goes to Cassandra as midnight UTC in epoch milliseconds, which SimpleDateSerializer
	 * turns into its day count, and comes back through the same UTC day. Its Solr string is the
	 * ISO date text with "T00:00:00Z" appended.
	 */
	Date(SimpleDateType.instance, LocalDate.class, "date", (date) -> SimpleDateSerializer.timeInMillisToDay(date.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()),
		 (days) -> LocalDateTime.ofInstant(Instant.ofEpochMilli(SimpleDateSerializer.dayToTimeInMillis(days)), ZoneId.of("UTC")).toLocalDate(), 
		 (date) -> date.toString() + "T00:00:00Z"),
    /**
     * Time is stored as nanoseconds since midnight, so 00:00:01 becomes 1000000000, and that
     * number is also its Solr string.
     */
    Time(TimeType.instance, LocalTime.class, "time", LocalTime::toNanoOfDay,
         LocalTime::ofNanoOfDay, (time) -> String.valueOf(time.toNanoOfDay()));

    /**
     * Holds one entry for each of the enum's 19 constants; a value type that is not a key here
     * makes getInternalTypeFor throw.
     */
    private static Map<BasicValueType, BasicValueTypeInternal> INTERNAL_TYPES = new ImmutableMap.Builder<BasicValueType, BasicValueTypeInternal>()
            .put(BasicValueType.Boolean, BasicValueTypeInternal.Boolean)
            .put(BasicValueType.Smallint, BasicValueTypeInternal.Smallint)
            .put(BasicValueType.Int, BasicValueTypeInternal.Int)
            .put(BasicValueType.Bigint, BasicValueTypeInternal.Bigint)
            .put(BasicValueType.Float, BasicValueTypeInternal.Float)
            .put(BasicValueType.Double, BasicValueTypeInternal.Double)
            .put(BasicValueType.Decimal, BasicValueTypeInternal.Decimal)
            .put(BasicValueType.Varint, BasicValueTypeInternal.Varint)
            .put(BasicValueType.Timestamp, BasicValueTypeInternal.Timestamp)
            .put(BasicValueType.Date, BasicValueTypeInternal.Date)
            .put(BasicValueType.Time, BasicValueTypeInternal.Time)
            .put(BasicValueType.Duration, BasicValueTypeInternal.Duration)
            .put(BasicValueType.Text, BasicValueTypeInternal.Text)
            .put(BasicValueType.Uuid, BasicValueTypeInternal.Uuid)
            .put(BasicValueType.Inet, BasicValueTypeInternal.Inet)
            .put(BasicValueType.Blob, BasicValueTypeInternal.Blob)
            .put(BasicValueType.Point, BasicValueTypeInternal.Point)
            .put(BasicValueType.Linestring, BasicValueTypeInternal.Linestring)
            .put(BasicValueType.Polygon, BasicValueTypeInternal.Polygon).build();

    private final AbstractType cassandraType;
    private final String cqlName;
    private final Class clazz;
    /**
     * Raw Function fields let each constant hold lambdas of different generic types; the typed
     * constructors keep each pair matched to the constant's classes.
     */
    private final java.util.function.Function convertDseToCassandraType;
    private final java.util.function.Function convertCassandraToDseType;
    private final java.util.function.Function<Object, String> convertDseToSolrString;

    <C, D> BasicValueTypeInternal(AbstractType<C> cassandraType, Class<D> clazz, String cqlName,
                                  java.util.function.Function<D, C> convertDseToCassandraType, Function<C, D> convertCassandraToDseType,
                                  java.util.function.Function<D, String> convertDseToSolrString)
    {
        this.cassandraType = cassandraType;
        this.clazz = clazz;
        this.cqlName = cqlName;
        this.convertDseToCassandraType = convertDseToCassandraType;
        this.convertCassandraToDseType = convertCassandraToDseType;
        // Widened to take Object, so toSolrString can be called without knowing the constant's
        // Java class.
        this.convertDseToSolrString = (java.util.function.Function<Object,String>) convertDseToSolrString;
    }

    <C, D> BasicValueTypeInternal(AbstractType<C> cassandraType, Class<D> clazz, String cqlName,
                                  java.util.function.Function<D, C> convertDseToCassandraType, Function<C, D> convertCassandraToDseType)
    {
        // Without a Solr converter, String.valueOf is used, so for example Integer 42 indexes as
        // "42".
        this(cassandraType, clazz, cqlName, convertDseToCassandraType, convertCassandraToDseType, String::valueOf);
    }

    <C> BasicValueTypeInternal(AbstractType<C> cassandraType, Class<C> clazz, String cqlName)
    {
        // Used when the Java class already is the Cassandra value class, so both conversions are
        // identity.
        this(cassandraType, clazz, cqlName, Function.identity(), Function.identity());
    }

    @Override
    public AbstractType getCassandraType()
    {
        return cassandraType;
    }

    @Override
    public String getCQLType()
    {
        return cqlName;
    }


    /**
     * Any exception in the converter, such as a NullPointerException when a converter dereferences
     * a null input, yields null instead of propagating, so callers cannot tell a failed conversion
     * from a null value.
     */
    @Override
    public <T> T toCassandra(Object dse)
    {
        try
        {
            return (T) convertDseToCassandraType.apply(dse);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    @Override
    public <T> T toJava(Object cassandra)
    {
        try
        {
            return (T) convertCassandraToDseType.apply(cassandra);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Unlike the two conversions above, errors here propagate to the caller.
     */
    @Override
    public String toSolrString(Object graphObject)
    {
        return convertDseToSolrString.apply(graphObject);
    }

    @Override
    public Class<?> asClass()
    {
        return clazz;
    }

    /**
     * Decided by the Java class: Integer and LocalDate are Comparable, while byte[] and
     * InetAddress are not.
     */
    @Override
    public boolean isComparable()
    {
        return Comparable.class.isAssignableFrom(clazz);
    }

    @Override
    public boolean isGeometry()
    {
        switch(this)
        {
            case Point:
            case Polygon:
            case Linestring:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean isString()
    {
        return this == Text;
    }

    /**
     * Built once from every constant's Java class; each constant has a distinct class, so no entry
     * overwrites another.
     */
    private static final Map<Class, BasicValueTypeInternal> class2Type = new HashMap<Class, BasicValueTypeInternal>()
    {
        {
            for (BasicValueTypeInternal type : BasicValueTypeInternal.values())
            {
                put(type.asClass(), type);
            }
        }
    };

    /**
     * The subclass checks run before the null check, so Inet4Address maps to Inet, and ByteBuffer,
     * java.util.Date or Calendar map to Blob or Timestamp, even though none of them is a key. Any
     * other unlisted class, such as Character, throws IllegalArgumentException.
     */
    public static BasicValueTypeInternal getValueTypeFor(Class<?> clazz)
    {
        BasicValueTypeInternal valueType = class2Type.get(clazz);
        if (InetAddress.class.isAssignableFrom(clazz))
            return Inet; // Inet4Address and Inet6Address are subclasses
        if (byte[].class.isAssignableFrom(clazz))
            return Blob;
        if (ByteBuffer.class.isAssignableFrom(clazz))
            return Blob;

        if (Date.class.isAssignableFrom(clazz))
            return Timestamp;
        if (Calendar.class.isAssignableFrom(clazz))
            return Timestamp;

        Preconditions.checkArgument(valueType != null, "Unknown value type for: %s", clazz);
        return valueType;
    }

    /**
     * Takes the public ValueType; anything that is not a key of the fixed map, including other
     * ValueType implementations, fails with IllegalArgumentException.
     */
    public static BasicValueTypeInternal getInternalTypeFor(ValueType valueType)
    {
        Preconditions.checkArgument(valueType != null, "Value type must be supplied");
        BasicValueTypeInternal type = INTERNAL_TYPES.get(valueType);
        Preconditions.checkArgument(type != null, "Unknown value type: %s", valueType);
        return type;
    }
}
