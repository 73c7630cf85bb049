/*
 * Stand-in for the client driver's geo predicates (the driver can't be had here): a shape is inside
 * a Distance when each of its points is within the radius of the center, measured on the sphere in
 * degrees (inside) or in the plane (insideCartesian). A null value never matches.
 */
package com.datastax.dse.graph.internal;

import java.util.function.BiPredicate;

import com.datastax.driver.dse.geometry.Distance;
import com.datastax.driver.dse.geometry.Geometry;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;
import org.locationtech.spatial4j.context.SpatialContext;
import org.locationtech.spatial4j.shape.Point;

public enum GeoPredicate implements BiPredicate<Object, Object> {
    inside {
        double distance(Distance circle, Coordinate c) {
            Point center = SpatialContext.GEO.makePoint(circle.getCenter().getX(), circle.getCenter().getY());
            return SpatialContext.GEO.getDistCalc().distance(center, c.x, c.y);
        }
    },
    insideCartesian {
        double distance(Distance circle, Coordinate c) {
            return Math.hypot(c.x - circle.getCenter().getX(), c.y - circle.getCenter().getY());
        }
    };

    abstract double distance(Distance circle, Coordinate c);

    @Override
    public boolean test(Object value, Object condition) {
        if (value == null)
            return false;
        if (!(value instanceof Geometry) || !(condition instanceof Distance))
            throw new IllegalArgumentException(String.format("%s needs a geometry and a distance: %s, %s", this, value, condition));
        Distance circle = (Distance) condition;
        try {
            for (Coordinate c : new WKTReader().read(value.toString()).getCoordinates()) {
                if (distance(circle, c) > circle.getRadius())
                    return false;
            }
            return true;
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a shape: " + value, e);
        }
    }
}
