package com.datastax.bdp.hadoop.cfs;

import com.datastax.dse.byos.shade.com.google.common.collect.Lists;

import java.util.List;

public class PathPatternMatcherBuilder<T>
{
    /**
     * Collects all rules (CFS path patterns, priorities and outcomes)
     */
    private List<PathPatternMatcher.Rule<T>> rules = Lists.newArrayList();

    /**
     * Adds a new pattern based matching rule for CFS file paths with a priority
     */
    public void addRule(int priority, String pattern, T outcome)
    {
        // The pattern compiles here, so an invalid one fails in addRule.
        rules.add(new PathPatternMatcher.Rule<T>(priority, pattern, outcome));
    }

    /**
     * Returns a PathPatternMatcher that is built up from
     * the previously added rules.
     */
    public PathPatternMatcher<T> getMatcher()
    {
        // Each call builds a new matcher from the rules added so far.
        return new PathPatternMatcher<T>(rules);
    }
}
