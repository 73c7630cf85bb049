/*
 * Stand-in for the fork-only linestring value of the database (see OgcGeometry).
 */
package org.apache.cassandra.db.marshal.geometry;

public class LineString extends OgcGeometry {
    public static final Serializer<LineString, com.vividsolutions.jts.geom.LineString> serializer =
            new Serializer<>(LineString.class, com.vividsolutions.jts.geom.LineString.class, LineString::new);

    private LineString(com.vividsolutions.jts.geom.LineString jts) {
        super(jts);
    }
}
