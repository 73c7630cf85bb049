/*
 * Stand-in for the client driver's distance (the driver can't be had here): a circle, a center
 * point and a radius in the center's units. It has no well-known form of its own.
 */
package com.datastax.driver.dse.geometry;

import java.nio.ByteBuffer;

public class Distance extends Geometry {
    private final Point center;
    private final double radius;

    public Distance(Point center, double radius) {
        super(center.jts);
        this.center = center;
        this.radius = radius;
    }

    public Point getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    @Override
    public ByteBuffer asWellKnownBinary() {
        throw new UnsupportedOperationException("A distance has no well-known binary form");
    }

    @Override
    public String asWellKnownText() {
        return String.format("DISTANCE((%s %s) %s)", center.getX(), center.getY(), radius);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Distance && center.equals(((Distance) other).center) && radius == ((Distance) other).radius;
    }
}
