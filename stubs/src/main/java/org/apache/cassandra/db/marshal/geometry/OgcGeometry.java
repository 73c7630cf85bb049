/*
 * Stand-in for the geometry values that only the maker's fork of the database has: a shape held as
 * a JTS geometry, stored as well-known binary and written as well-known text.
 */
package org.apache.cassandra.db.marshal.geometry;

import java.nio.ByteBuffer;
import java.util.function.Function;

import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;
import com.vividsolutions.jts.io.WKBWriter;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jts.io.WKTWriter;
import org.apache.cassandra.serializers.MarshalException;
import org.apache.cassandra.serializers.TypeSerializer;
import org.apache.cassandra.utils.ByteBufferUtil;

public abstract class OgcGeometry {
    private static final GeometryFactory FACTORY = new GeometryFactory();

    final com.vividsolutions.jts.geom.Geometry jts;

    OgcGeometry(com.vividsolutions.jts.geom.Geometry jts) {
        this.jts = jts;
    }

    @Override
    public String toString() {
        return new WKTWriter().write(jts);
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && jts.equalsExact(((OgcGeometry) other).jts);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /**
     * Reads and writes one kind of shape (the JTS class J) as well-known binary or text.
     */
    public static class Serializer<T extends OgcGeometry, J extends com.vividsolutions.jts.geom.Geometry> implements TypeSerializer<T> {
        private final Class<T> type;
        private final Class<J> jtsType;
        private final Function<J, T> wrap;

        Serializer(Class<T> type, Class<J> jtsType, Function<J, T> wrap) {
            this.type = type;
            this.jtsType = jtsType;
            this.wrap = wrap;
        }

        private T check(com.vividsolutions.jts.geom.Geometry geometry) {
            if (!jtsType.isInstance(geometry))
                throw new MarshalException(String.format("Not a %s: %s", jtsType.getSimpleName(), geometry.getGeometryType()));
            if (!geometry.isValid())
                throw new MarshalException("Invalid geometry: " + geometry);
            return wrap.apply(jtsType.cast(geometry));
        }

        public T fromWellKnownBinary(ByteBuffer bytes) {
            try {
                return check(new WKBReader(FACTORY).read(ByteBufferUtil.getArray(bytes)));
            } catch (ParseException e) {
                throw new MarshalException("Invalid well-known binary: " + e.getMessage());
            }
        }

        public ByteBuffer toWellKnownBinary(T value) {
            return ByteBuffer.wrap(new WKBWriter(2, true).write(value.jts));
        }

        public T fromWellKnownText(String text) {
            try {
                return check(new WKTReader(FACTORY).read(text));
            } catch (ParseException e) {
                throw new MarshalException(String.format("Invalid well-known text '%s': %s", text, e.getMessage()));
            }
        }

        public ByteBuffer serialize(T value) {
            return value == null ? ByteBufferUtil.EMPTY_BYTE_BUFFER : toWellKnownBinary(value);
        }

        public T deserialize(ByteBuffer bytes) {
            return bytes == null || !bytes.hasRemaining() ? null : fromWellKnownBinary(bytes);
        }

        public void validate(ByteBuffer bytes) throws MarshalException {
            deserialize(bytes);
        }

        public String toString(T value) {
            return value == null ? "" : value.toString();
        }

        public Class<T> getType() {
            return type;
        }
    }
}
