/*
 * Wraps TinkerPop's within test as a graph predicate whose conditions must be collections and
 * whose value types are unrestricted; negation is handed back as a Wrapper around TinkerPop's
 * negated Contains.
 */
package com.datastax.bdp.graph.api.property;

import java.util.Collection;

import org.apache.tinkerpop.gremlin.process.traversal.Contains;

/**
 * Membership of a value in a collection condition, as TinkerPop's Contains tests it.
 */
public enum Contain implements DsegPredicate {
    within(Contains.within);

    private final Contains contains;

    Contain(Contains contains) {
        this.contains = contains;
    }

    @Override
    public boolean isValidCondition(Object condition) {
        return condition instanceof Collection;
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
        return new Wrapper(contains.negate());
    }

    @Override
    public boolean test(Object value, Object condition) {
        // The cast fails on a condition that is not a Collection, so a caller checks
        // isValidCondition before calling test.
        return contains.test(value, (Collection) condition);
    }
}
