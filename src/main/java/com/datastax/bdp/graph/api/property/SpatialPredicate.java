/*
 * Enumerates four geometry predicates that share the condition and value-type checks defined at
 * the bottom. inside and insideCartesian delegate straight to GeoPredicate, while the two
 * geospatialWithin constants first reject a null value, check argument types, and then test
 * through Spatial4jJTSAccess. Each constant returns false from hasNegation() and throws from
 * negate(), so callers must check hasNegation() before negating.
 */
package com.datastax.bdp.graph.api.property;

import com.datastax.bdp.graph.impl.query.util.Spatial4jJTSAccess;
import com.datastax.driver.dse.geometry.Distance;
import com.datastax.driver.dse.geometry.Geometry;
import com.datastax.driver.dse.geometry.Polygon;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;
import com.datastax.dse.graph.internal.GeoPredicate;

@SuppressWarnings("WeakerAccess")
public enum SpatialPredicate implements DsegPredicate {

        inside {
            @Override
            public boolean test(Object value, Object condition) {
                // Null handling and argument checks are left entirely to GeoPredicate.inside.
                return GeoPredicate.inside.test(value, condition);
            }

            @Override
            public String toString() {
                return "inside";
            }

            @Override
            public boolean hasNegation() {
                return false;
            }

            // Throws UnsupportedOperationException; this matches hasNegation() returning false
            // just above.
            @Override
            public DsegPredicate negate() {
                throw new UnsupportedOperationException();
            }
        },


        insideCartesian {
            @Override
            public boolean test(Object value, Object condition) {
                return GeoPredicate.insideCartesian.test(value, condition);
            }

            @Override
            public String toString() {
                return "insideCartesian";
            }

            @Override
            public boolean hasNegation() {
                return false;
            }

            @Override
            public DsegPredicate negate() {
                throw new UnsupportedOperationException();
            }
        },

        geospatialWithinDistance {
            @Override
            public boolean test(Object value, Object condition) {
                // A null value returns false before any type check; a null condition fails
                // checkArgument below, since null is never an instance of Distance.
                if (null == value)
                    return false;

                // checkArgument throws IllegalArgumentException when the value is not a Geometry
                // or the condition not a Distance.
                Preconditions.checkArgument(value instanceof Geometry);
                Preconditions.checkArgument(condition instanceof Distance);

                return Spatial4jJTSAccess.INSTANCE.testWithin((Geometry) value, (Distance) condition);
            }

            @Override
            public String toString() {
                // name() yields the constant's own name, giving the same result as the literal
                // strings used by inside and insideCartesian.
                return name();
            }

            @Override
            public boolean hasNegation() {
                return false;
            }

            @Override
            public DsegPredicate negate() {
                throw new UnsupportedOperationException();
            }

        },
        geospatialWithinPolygon {
            @Override
            public boolean test(Object value, Object condition) {
                if (null == value)
                    return false;

                Preconditions.checkArgument(value instanceof Geometry);
                Preconditions.checkArgument(condition instanceof Polygon);

                // Same within test as geospatialWithinDistance, but the condition must be a
                // Polygon rather than a Distance.
                return Spatial4jJTSAccess.INSTANCE.testWithin((Geometry) value, (Polygon) condition);
            }

            @Override
            public String toString() {
                return name();
            }

            @Override
            public boolean hasNegation() {
                return false;
            }

            @Override
            public DsegPredicate negate() {
                throw new UnsupportedOperationException();
            }
        };

    @Override
    public boolean isValidCondition(Object condition) {
        // Returns false for null; otherwise any Geometry instance, including subclasses, is
        // accepted.
        return condition != null && condition instanceof Geometry;
    }

    @Override
    public boolean isValidValueType(Class<?> clazz) {
        // checkNotNull throws NullPointerException for a null class; isAssignableFrom lets
        // Geometry and every subclass of it pass.
        Preconditions.checkNotNull(clazz);
        return Geometry.class.isAssignableFrom(clazz);
    }

}
