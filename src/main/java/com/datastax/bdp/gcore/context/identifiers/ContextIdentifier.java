package com.datastax.bdp.gcore.context.identifiers;

/**
 * Marks what identifies a context (the system, a transaction).
 */
public interface ContextIdentifier
{
}
