/*
 * Stand-in for the search engine's automatic core set-up (the search engine is not rebuilt here): it
 * generates the plainest solrconfig.xml of a core.
 */
package com.datastax.bdp.search.solr.core;

public class CassandraAutoCoreUtils {
    public static String generateConfig(String coreName, CassandraAutoCoreOptions options) {
        return String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>%n"
                             + "<!-- solrconfig.xml of core %s -->%n"
                             + "<config>%n"
                             + "  <luceneMatchVersion>%s</luceneMatchVersion>%n"
                             + "  <requestHandler name=\"search\" class=\"solr.SearchHandler\" default=\"true\"/>%n"
                             + "</config>%n", coreName, options.luceneMatchVersion);
    }
}
