package com.datastax.bdp.graph.impl.query.util;

import com.datastax.driver.dse.geometry.Distance;
import com.datastax.driver.dse.geometry.Geometry;
import com.datastax.driver.dse.geometry.Polygon;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKBReader;

import org.apache.cassandra.utils.ByteBufferUtil;
import org.locationtech.spatial4j.context.SpatialContext;
import org.locationtech.spatial4j.shape.Point;

/**
 * Spatial tests of driver geometries: on the sphere (spatial4j, distances in degrees) and in the
 * plane (JTS).
 */
public enum Spatial4jJTSAccess
{
    INSTANCE;

    private static com.vividsolutions.jts.geom.Geometry jts(Geometry geometry)
    {
        try
        {
            return new WKBReader().read(ByteBufferUtil.getArray(geometry.asWellKnownBinary()));
        }
        catch (ParseException e)
        {
            throw new IllegalArgumentException("Not a shape: " + geometry, e);
        }
    }

    /**
     * @return whether every point of the geometry is within the distance's radius of its center, on the sphere
     */
    public boolean testWithin(Geometry geometry, Distance distance)
    {
        Point center = SpatialContext.GEO.makePoint(distance.getCenter().getX(), distance.getCenter().getY());
        for (Coordinate c : jts(geometry).getCoordinates())
        {
            if (SpatialContext.GEO.getDistCalc().distance(center, c.x, c.y) > distance.getRadius())
                return false;
        }
        return true;
    }

    /**
     * @return whether the polygon covers the geometry
     */
    public boolean testWithin(Geometry geometry, Polygon polygon)
    {
        return jts(polygon).covers(jts(geometry));
    }
}
