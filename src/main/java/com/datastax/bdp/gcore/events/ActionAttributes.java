package com.datastax.bdp.gcore.events;

/**
 * Names the object that an action state (such as a cache's size or clear) acts on.
 */
public class ActionAttributes
{
    private final String target;

    public ActionAttributes(String target)
    {
        this.target = target;
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof ActionAttributes && target.equals(((ActionAttributes) other).target);
    }

    @Override
    public int hashCode()
    {
        return target.hashCode();
    }

    @Override
    public String toString()
    {
        return target;
    }
}
