package com.datastax.bdp.gcore.context;

import com.datastax.bdp.gcore.events.StateType;

import java.util.Collections;
import java.util.function.Supplier;

/**
 * A context seen by one class: it answers as the context it was bound from, where it also registers.
 */
public class ClassContext extends Context
{
    private final Class<?> boundClass;

    ClassContext(Context parent, Class<?> boundClass)
    {
        super(parent, Collections.emptyMap(), parent.getTimeProvider(), parent.getObservers());
        this.boundClass = boundClass;
    }

    @Override
    public <T, A> void register(StateType<T, A> type, Supplier<T> supplier, A attributes)
    {
        getParent().register(type, supplier, attributes);
    }

    @Override
    public String toString()
    {
        return getParent() + "/" + boundClass.getSimpleName();
    }
}
