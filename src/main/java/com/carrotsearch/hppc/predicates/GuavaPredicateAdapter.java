/*
 * Wraps a Guava predicate so it can be used where an ObjectPredicate is expected; apply hands each
 * value to the wrapped predicate and returns its answer unchanged.
 */
package com.carrotsearch.hppc.predicates;

import com.datastax.dse.byos.shade.com.google.common.base.Predicate;

/**
 * Guava-specific adapter.
 * 
 */
public class GuavaPredicateAdapter<KType> implements ObjectPredicate<KType>
{
    private final Predicate<? super KType> predicate;

    public GuavaPredicateAdapter(Predicate<? super KType> predicate)
    {
        this.predicate = predicate;
    }

    @Override
    public boolean apply(KType value)
    {
        return predicate.apply(value);
    }    
}
