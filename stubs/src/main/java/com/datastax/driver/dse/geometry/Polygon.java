/*
 * Stand-in for the client driver's polygon (the driver can't be had here), over JTS: one exterior
 * ring, closed by repeating the first point.
 */
package com.datastax.driver.dse.geometry;

import java.nio.ByteBuffer;
import java.util.Arrays;

import com.vividsolutions.jts.geom.Coordinate;

public class Polygon extends Geometry {
    public Polygon(Point p1, Point p2, Point p3, Point... more) {
        super(FACTORY.createPolygon(ring(p1, p2, p3, more)));
    }

    private Polygon(com.vividsolutions.jts.geom.Polygon jts) {
        super(jts);
    }

    private static Coordinate[] ring(Point p1, Point p2, Point p3, Point... more) {
        Point[] rest = Arrays.copyOf(more, more.length + 2);
        System.arraycopy(rest, 0, rest, 1, more.length);
        rest[0] = p3;
        rest[more.length + 1] = p1;
        return LineString.coordinates(p1, p2, rest);
    }

    public static Polygon fromWellKnownBinary(ByteBuffer bytes) {
        return new Polygon(read(bytes, com.vividsolutions.jts.geom.Polygon.class));
    }
}
