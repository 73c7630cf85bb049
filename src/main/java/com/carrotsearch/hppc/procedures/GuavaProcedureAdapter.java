/*
 * Wraps a Guava predicate as an ObjectProcedure: apply runs the predicate on each value for its
 * side effects and discards the boolean it returns.
 */
package com.carrotsearch.hppc.procedures;

import com.datastax.dse.byos.shade.com.google.common.base.Predicate;

/**
 * Guava-specific adapter.
 */
public class GuavaProcedureAdapter<KType> implements ObjectProcedure<KType>
{
    private final Predicate<? super KType> predicate;

    public GuavaProcedureAdapter(Predicate<? super KType> predicate)
    {
        this.predicate = predicate;
    }
    
    @Override
    public void apply(KType value)
    {
        predicate.apply(value);
    }
}
