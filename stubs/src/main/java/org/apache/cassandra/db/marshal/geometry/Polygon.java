/*
 * Stand-in for the fork-only polygon value of the database (see OgcGeometry).
 */
package org.apache.cassandra.db.marshal.geometry;

public class Polygon extends OgcGeometry {
    public static final Serializer<Polygon, com.vividsolutions.jts.geom.Polygon> serializer =
            new Serializer<>(Polygon.class, com.vividsolutions.jts.geom.Polygon.class, Polygon::new);

    private Polygon(com.vividsolutions.jts.geom.Polygon jts) {
        super(jts);
    }
}
