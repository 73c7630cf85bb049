/*
 * Stand-in for the fork-only column type of linestrings (see AbstractGeometricType); CQL names it 'LineStringType'.
 */
package org.apache.cassandra.db.marshal;

import org.apache.cassandra.db.marshal.geometry.LineString;

public class LineStringType extends AbstractGeometricType<LineString> {
    public static final LineStringType instance = new LineStringType();

    private LineStringType() {
        super(LineString.serializer);
    }
}
