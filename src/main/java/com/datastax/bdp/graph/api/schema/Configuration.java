package com.datastax.bdp.graph.api.schema;

import com.datastax.bdp.graph.api.model.config.GraphConfig;

/**
 * The graph's configuration as the schema script sees it.
 */
public class Configuration {
    private final GraphConfig config;

    public Configuration(GraphConfig config) {
        this.config = config;
    }
}
