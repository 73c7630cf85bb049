/*
 * Extends BiPredicate over a (value, condition) pair with checks for valid conditions and value
 * types and a flag for whether negation is supported; negate() is narrowed to return a
 * DsegPredicate. Wrapper adapts any plain BiPredicate: it accepts every condition and value type,
 * reports that negation exists, and passes test and toString to the inner predicate.
 */
package com.datastax.bdp.graph.api.property;

import java.util.function.BiPredicate;

@SuppressWarnings({"unchecked", "NullableProblems"})
public interface DsegPredicate extends BiPredicate<Object, Object> {
    boolean isValidCondition(Object condition);

    boolean isValidValueType(Class<?> clazz);

    boolean hasNegation();

    @Override
    DsegPredicate negate();

    @Override
    boolean test(Object value, Object condition);

    class Wrapper implements DsegPredicate {

        /**
         * Raw BiPredicate; test forwards value and condition unchanged and in that order.
         */
        private BiPredicate biPredicate;

        public Wrapper(BiPredicate biPredicate) {
            this.biPredicate = biPredicate;
        }

        @Override
        public boolean isValidCondition(Object condition) {
            return true;
        }

        @Override
        public boolean isValidValueType(Class<?> clazz) {
            return true;
        }

        @Override
        public boolean hasNegation() {
            return true;
        }

        @Override
        public DsegPredicate negate() {
            // Each call builds a new Wrapper around the inner predicate's own negation, so the
            // result is again a DsegPredicate whose hasNegation() returns true.
            return new Wrapper(biPredicate.negate());
        }

        @Override
        public boolean test(Object value, Object condition) {
            return biPredicate.test(value, condition);
        }

        @Override
        public String toString() {
            return biPredicate.toString();
        }
    }
}
