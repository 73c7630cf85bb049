package com.datastax.bdp.graph.api.model.config;

/**
 * A graph's configuration.
 */
public interface GraphConfig {
}
