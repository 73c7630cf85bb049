/*
 * Stand-in for the search engine's core container (the search engine is not rebuilt here): it only
 * tracks which search cores are loaded on this node.
 */
package com.datastax.bdp.search.solr.core;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CassandraCoreContainer {
    private static final CassandraCoreContainer instance = new CassandraCoreContainer();

    private final Set<String> cores = ConcurrentHashMap.newKeySet();

    public static CassandraCoreContainer getInstance() {
        return instance;
    }

    public boolean exists(String coreName) {
        return cores.contains(coreName);
    }

    void load(String coreName) {
        cores.add(coreName);
    }

    void unload(String coreName) {
        cores.remove(coreName);
    }
}
