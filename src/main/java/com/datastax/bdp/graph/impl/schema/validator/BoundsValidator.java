/*
 * Checks that a geometric property value lies inside an axis-aligned rectangle fixed at
 * construction. The value is written as well-known text and parsed with JTS, and its bounding
 * envelope is compared with the rectangle. The bounds are Jackson-annotated fields, so they are
 * read and written with the key's validator.
 */
package com.datastax.bdp.graph.impl.schema.validator;

import com.datastax.bdp.graph.api.model.PropertyKey;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;
import com.fasterxml.jackson.annotation.JsonProperty;

import com.datastax.driver.dse.geometry.Geometry;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

/**
 * Keeps the values of a geometric property key within a rectangle of the plane.
 */
public class BoundsValidator implements PropertyKey.Validator<Object> {

    @JsonProperty
    private double minX;
    @JsonProperty
    private double minY;
    @JsonProperty
    private double maxX;
    @JsonProperty
    private double maxY;

    BoundsValidator() {
    }

    public BoundsValidator(double minX, double minY, double maxX, double maxY) {
        // The inequalities are strict, so a rectangle with no width or height (minX = maxX = 0,
        // say) is rejected, as is any NaN bound.
        Preconditions.checkArgument(minX < maxX && minY < maxY, "Bounds must have min below max: %s, %s, %s, %s", minX, minY, maxX, maxY);
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    public double minX() {
        return minX;
    }

    public double minY() {
        return minY;
    }

    public double maxX() {
        return maxX;
    }

    public double maxY() {
        return maxY;
    }

    @Override
    public void validate(Object value) {
        Envelope envelope;
        try {
            // Only the bounding box of the shape is checked, not its outline. A value that is not
            // a Geometry fails the cast with a ClassCastException rather than the
            // IllegalArgumentException below.
            envelope = new WKTReader().read(((Geometry) value).asWellKnownText()).getEnvelopeInternal();
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a geometry: " + value, e);
        }
        // A JTS Envelope takes x1, x2, y1, y2, hence the order of the arguments. contains is
        // inclusive: bounds (0, 0, 10, 10) accept POINT (10 10) but reject LINESTRING (5 5, 11 5),
        // whose envelope reaches x = 11.
        Preconditions.checkArgument(new Envelope(minX, maxX, minY, maxY).contains(envelope),
                "Geometry %s is out of the bounds (%s, %s, %s, %s)", value, minX, minY, maxX, maxY);
    }
}
