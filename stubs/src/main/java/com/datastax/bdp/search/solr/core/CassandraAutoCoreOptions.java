/*
 * Stand-in for the search engine's automatic core options (the search engine is not rebuilt here):
 * the Lucene version that generated configs name.
 */
package com.datastax.bdp.search.solr.core;

public class CassandraAutoCoreOptions {
    String luceneMatchVersion = "6.6.0";
}
