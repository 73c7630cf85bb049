/*
 * Maps each text-search constant to the SearchPredicate of the same name and passes test and
 * isValidCondition to it. Value types are limited to String, and no constant supports negation:
 * hasNegation() is false and negate() throws.
 */
package com.datastax.bdp.graph.api.property;

import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;
import com.datastax.dse.graph.internal.SearchPredicate;

public enum TextPredicate implements DsegPredicate {

    token(SearchPredicate.token),
    tokenPrefix(SearchPredicate.tokenPrefix),
    tokenRegex(SearchPredicate.tokenRegex),

    prefix(SearchPredicate.prefix),
    regex(SearchPredicate.regex),

    phrase(SearchPredicate.phrase),
    fuzzy(SearchPredicate.fuzzy),
    tokenFuzzy(SearchPredicate.tokenFuzzy);

    /**
     * Set once per constant by the enum constructor and never reassigned afterwards.
     */
    private SearchPredicate originalPredicate;
    private TextPredicate(SearchPredicate originalPredicate) {
        this.originalPredicate = originalPredicate;
    }

    @Override
    public boolean test(Object value, Object condition) {
        return originalPredicate.test(value, condition);
    }

    @Override
    public boolean isValidCondition(Object condition) {
        return originalPredicate.isValidCondition(condition);
    }

    @Override
    public boolean isValidValueType(Class<?> clazz) {
        Preconditions.checkNotNull(clazz);
        // Uses equals, so only String.class itself matches; a null class throws
        // NullPointerException first.
        return clazz.equals(String.class);
    }

    @Override
    public boolean hasNegation() {
        return false;
    }

    @Override
    public DsegPredicate negate() {
        throw new UnsupportedOperationException();
    }
}
