package com.datastax.bdp.cassandra.auth;

/**
 * A cache that loads the values it does not hold.
 */
public interface LdapLoadingCache<K, V>
{
    V get(K key);
}
