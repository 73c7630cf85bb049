/*
 * Stand-in for the fork-only column type of polygons (see AbstractGeometricType); CQL names it 'PolygonType'.
 */
package org.apache.cassandra.db.marshal;

import org.apache.cassandra.db.marshal.geometry.Polygon;

public class PolygonType extends AbstractGeometricType<Polygon> {
    public static final PolygonType instance = new PolygonType();

    private PolygonType() {
        super(Polygon.serializer);
    }
}
