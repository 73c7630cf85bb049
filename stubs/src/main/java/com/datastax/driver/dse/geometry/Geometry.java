/*
 * Stand-in for the client driver's geometry base class (the driver can't be had here): a shape held
 * as a JTS geometry, written as well-known text (toString) and well-known binary.
 */
package com.datastax.driver.dse.geometry;

import java.nio.ByteBuffer;

import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;
import com.vividsolutions.jts.io.WKBWriter;
import com.vividsolutions.jts.io.WKTWriter;

public abstract class Geometry {
    static final GeometryFactory FACTORY = new GeometryFactory();

    final com.vividsolutions.jts.geom.Geometry jts;

    Geometry(com.vividsolutions.jts.geom.Geometry jts) {
        this.jts = jts;
    }

    /**
     * Reads a shape of the given JTS class from well-known binary.
     *
     * @throws IllegalArgumentException when the bytes are no shape of that kind
     */
    static <G extends com.vividsolutions.jts.geom.Geometry> G read(ByteBuffer bytes, Class<G> type) {
        byte[] array = new byte[bytes.remaining()];
        bytes.duplicate().get(array);
        try {
            com.vividsolutions.jts.geom.Geometry geometry = new WKBReader(FACTORY).read(array);
            if (!type.isInstance(geometry))
                throw new IllegalArgumentException("Not a " + type.getSimpleName() + ": " + geometry.getGeometryType());
            return type.cast(geometry);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid well-known binary", e);
        }
    }

    public ByteBuffer asWellKnownBinary() {
        return ByteBuffer.wrap(new WKBWriter(2, true).write(jts));
    }

    public String asWellKnownText() {
        return new WKTWriter().write(jts);
    }

    @Override
    public String toString() {
        return asWellKnownText();
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && jts.equalsExact(((Geometry) other).jts);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
