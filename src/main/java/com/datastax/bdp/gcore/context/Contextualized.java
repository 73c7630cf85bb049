package com.datastax.bdp.gcore.context;

/**
 * Something that carries the context it runs in.
 */
public interface Contextualized
{
    Context getContext();
}
