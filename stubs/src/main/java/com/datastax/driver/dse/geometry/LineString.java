/*
 * Stand-in for the client driver's line string (the driver can't be had here), over JTS.
 */
package com.datastax.driver.dse.geometry;

import java.nio.ByteBuffer;

import com.vividsolutions.jts.geom.Coordinate;

/**
 * Unlike the driver's class, it has no well-known text or GeoJSON reader and no getPoints.
 */
public class LineString extends Geometry {
    public LineString(Point p1, Point p2, Point... more) {
        super(FACTORY.createLineString(coordinates(p1, p2, more)));
    }

    private LineString(com.vividsolutions.jts.geom.LineString jts) {
        super(jts);
    }

    static Coordinate[] coordinates(Point p1, Point p2, Point... more) {
        Coordinate[] coordinates = new Coordinate[more.length + 2];
        coordinates[0] = p1.coordinate();
        coordinates[1] = p2.coordinate();
        for (int i = 0; i < more.length; i++)
            coordinates[i + 2] = more[i].coordinate();
        return coordinates;
    }

    public static LineString fromWellKnownBinary(ByteBuffer bytes) {
        return new LineString(read(bytes, com.vividsolutions.jts.geom.LineString.class));
    }
}
