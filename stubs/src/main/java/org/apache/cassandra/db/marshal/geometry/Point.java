/*
 * Stand-in for the fork-only point value of the database (see OgcGeometry).
 */
package org.apache.cassandra.db.marshal.geometry;

public class Point extends OgcGeometry {
    public static final Serializer<Point, com.vividsolutions.jts.geom.Point> serializer =
            new Serializer<>(Point.class, com.vividsolutions.jts.geom.Point.class, Point::new);

    private Point(com.vividsolutions.jts.geom.Point jts) {
        super(jts);
    }
}
