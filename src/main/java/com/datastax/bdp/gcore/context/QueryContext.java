package com.datastax.bdp.gcore.context;

/**
 * A context for one query, which may ask for deep profiling (tracing of its statements).
 */
public interface QueryContext
{
    boolean hasDeepProfiling();
}
