package com.datastax.bdp.graph.api.model;

/**
 * The type of a property key's values.
 */
public interface ValueType
{
}
