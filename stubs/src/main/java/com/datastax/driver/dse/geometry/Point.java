/*
 * Stand-in for the client driver's point (the driver can't be had here), over JTS.
 */
package com.datastax.driver.dse.geometry;

import java.nio.ByteBuffer;

import com.vividsolutions.jts.geom.Coordinate;

/**
 * Unlike the driver's point, it has no well-known text or GeoJSON reader.
 */
public class Point extends Geometry {
    public Point(double x, double y) {
        super(FACTORY.createPoint(new Coordinate(x, y)));
    }

    private Point(com.vividsolutions.jts.geom.Point jts) {
        super(jts);
    }

    public static Point fromWellKnownBinary(ByteBuffer bytes) {
        return new Point(read(bytes, com.vividsolutions.jts.geom.Point.class));
    }

    public double getX() {
        return ((com.vividsolutions.jts.geom.Point) jts).getX();
    }

    public double getY() {
        return ((com.vividsolutions.jts.geom.Point) jts).getY();
    }

    Coordinate coordinate() {
        return jts.getCoordinate();
    }
}
