/*
 * Checks the text, spatial, comparison and membership predicates against fixed values. It covers
 * which pairs of value and condition match, how a null value or a wrong condition type is treated,
 * and which predicates can be negated.
 */
package com.datastax.bdp.graph.api.property;

import java.util.Arrays;

import com.datastax.driver.dse.geometry.Distance;
import com.datastax.driver.dse.geometry.LineString;
import com.datastax.driver.dse.geometry.Point;
import com.datastax.driver.dse.geometry.Polygon;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class PredicatesTest {
    @Test
    public void textPredicates() {
        // token matches a whole word ignoring case: "world" matches "World", but "worlds" does
        // not.
        assertTrue(TextPredicate.token.test("Hello big World", "world"));
        assertFalse(TextPredicate.token.test("Hello big World", "worlds"));
        assertTrue(TextPredicate.tokenPrefix.test("Hello big World", "wor"));
        // tokenRegex must match a whole word: "b.g" matches "big", but "b" matches no entire word.
        assertTrue(TextPredicate.tokenRegex.test("Hello big World", "b.g"));
        assertFalse(TextPredicate.tokenRegex.test("Hello big World", "b"));
        // prefix works on the whole string and respects case: "Hello b" matches, "hello" does not.
        assertTrue(TextPredicate.prefix.test("Hello big World", "Hello b"));
        assertFalse(TextPredicate.prefix.test("Hello big World", "hello"));
        assertTrue(TextPredicate.regex.test("Hello big World", "H.*d"));
        // phrase needs the words next to each other in order, ignoring case. "hello world" fails
        // because "big" stands between them.
        assertTrue(TextPredicate.phrase.test("Hello big World", "BIG world"));
        assertFalse(TextPredicate.phrase.test("Hello big World", "hello world"));
        // fuzzy takes a list of the text and the allowed edits: "Helo" is one insertion away from
        // "Hello".
        assertTrue(TextPredicate.fuzzy.test("Hello", Arrays.asList("Helo", 1)));
        assertTrue(TextPredicate.tokenFuzzy.test("Hello big World", Arrays.asList("wrld", 1)));
        // tokenFuzzy works per word: "wrld" is one edit from "world", while "wrd" needs two and so
        // fails with one allowed.
        assertFalse(TextPredicate.tokenFuzzy.test("Hello big World", Arrays.asList("wrd", 1)));
        // A null value gives false rather than an exception.
        assertFalse(TextPredicate.token.test(null, "world"));
        // A fuzzy condition must be the text-and-edits list; a bare string is not valid.
        assertFalse(TextPredicate.fuzzy.isValidCondition("Helo"));
        // Text predicates have no negation, and negate throws UnsupportedOperationException.
        assertFalse(TextPredicate.token.hasNegation());
        try {
            TextPredicate.token.negate();
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void spatialPredicates() {
        Point origin = new Point(0, 0);
        Point p = new Point(1, 1);
        // Point (1, 1) is about 1.41 from the origin, so it lies within radius 2 but not radius 1.
        assertTrue(SpatialPredicate.geospatialWithinDistance.test(p, new Distance(origin, 2)));
        assertFalse(SpatialPredicate.geospatialWithinDistance.test(p, new Distance(origin, 1)));
        assertFalse(SpatialPredicate.geospatialWithinDistance.test(null, new Distance(origin, 1)));
        LineString line = new LineString(origin, p);
        // inside needs the whole shape in the circle. The line's far end is about 1.41 from the
        // origin, so it fits radius 1.5 but not 1.4.
        assertTrue(SpatialPredicate.inside.test(line, new Distance(origin, 1.5)));
        assertFalse(SpatialPredicate.inside.test(line, new Distance(origin, 1.4)));
        // far from the equator a degree of longitude is shorter on the sphere than in the plane
        Distance north = new Distance(new Point(0, 60), 0.6);
        // At latitude 60, one degree of longitude spans about half a degree of arc (cos 60° =
        // 0.5), which is within 0.6. In the plane the gap is a full 1, which is outside 0.6.
        assertTrue(SpatialPredicate.inside.test(new Point(1, 60), north));
        assertFalse(SpatialPredicate.insideCartesian.test(new Point(1, 60), north));
        Polygon square = new Polygon(origin, new Point(2, 0), new Point(2, 2), new Point(0, 2));
        // The square spans 0 to 2 on both axes: the line from (0, 0) to (1, 1) lies inside it, and
        // (3, 1) lies outside.
        assertTrue(SpatialPredicate.geospatialWithinPolygon.test(line, square));
        assertFalse(SpatialPredicate.geospatialWithinPolygon.test(new Point(3, 1), square));
        assertTrue(SpatialPredicate.inside.isValidCondition(square));
        assertFalse(SpatialPredicate.inside.isValidValueType(String.class));
        try {
            // A polygon is not a valid condition for a distance predicate, so the test throws
            // IllegalArgumentException.
            SpatialPredicate.geospatialWithinDistance.test(p, square);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            SpatialPredicate.inside.negate();
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void comparisonsAndMembership() {
        // eq compares numbers by value across types, so int 1 equals long 1L.
        assertTrue(Cmp.eq.test(1, 1L));
        assertTrue(Cmp.eq.test("a", "a"));
        assertFalse(Cmp.eq.test(1, 2));
        // Comparisons can be negated, so the negation of eq holds for 1 and 2.
        assertTrue(Cmp.eq.negate().test(1, 2));
        // within checks whether the value is in the collection, and its negation holds for a value
        // that is absent.
        assertTrue(Contain.within.test(2, Arrays.asList(1, 2)));
        assertFalse(Contain.within.test(3, Arrays.asList(1, 2)));
        assertTrue(Contain.within.negate().test(3, Arrays.asList(1, 2)));
        assertTrue(Contain.within.isValidCondition(Arrays.asList(1, 2)));
        // A condition for within must be a collection; a lone value is not valid.
        assertFalse(Contain.within.isValidCondition(1));
    }
}
