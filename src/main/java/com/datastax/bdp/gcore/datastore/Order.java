package com.datastax.bdp.gcore.datastore;

/**
 * A sort order; the names are written as they are into CQL's ORDER BY.
 */
public enum Order
{
    ASC, DESC
}
