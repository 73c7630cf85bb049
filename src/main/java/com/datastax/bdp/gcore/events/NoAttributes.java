package com.datastax.bdp.gcore.events;

/**
 * The attributes type of a state that has none.
 */
public final class NoAttributes
{
    private NoAttributes()
    {
    }
}
