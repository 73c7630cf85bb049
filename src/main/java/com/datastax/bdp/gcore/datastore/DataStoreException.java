package com.datastax.bdp.gcore.datastore;

/**
 * A statement failed in the datastore; unchecked, since statements run inside suppliers.
 */
public class DataStoreException extends RuntimeException
{
    public DataStoreException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
