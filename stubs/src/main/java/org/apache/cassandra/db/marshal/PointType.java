/*
 * Stand-in for the fork-only column type of points (see AbstractGeometricType); CQL names it 'PointType'.
 */
package org.apache.cassandra.db.marshal;

import org.apache.cassandra.db.marshal.geometry.Point;

public class PointType extends AbstractGeometricType<Point> {
    public static final PointType instance = new PointType();

    private PointType() {
        super(Point.serializer);
    }
}
