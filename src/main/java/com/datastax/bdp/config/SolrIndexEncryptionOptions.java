/*
 * Holds the decryption cache size as a string plus an off-heap flag.
 */
package com.datastax.bdp.config;

/**
 * Solr index encryption options.
 */
public class SolrIndexEncryptionOptions
{
    public String decryption_cache_size_in_mb;
    public boolean decryption_cache_offheap_allocation;
}
