package com.datastax.bdp.graph.api.property;

import org.apache.tinkerpop.gremlin.process.traversal.Compare;

/**
 * Comparisons of a value with a condition, as TinkerPop's Compare does them (numbers of different
 * classes compare by value).
 */
public enum Cmp implements DsegPredicate {
    eq(Compare.eq);

    private final Compare compare;

    Cmp(Compare compare) {
        this.compare = compare;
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
        return new Wrapper(compare.negate());
    }

    @Override
    public boolean test(Object value, Object condition) {
        return compare.test(value, condition);
    }
}
