package com.datastax.bdp.gcore.config.userimpl;

import com.datastax.bdp.graph.api.model.config.GraphConfig;

/**
 * Internal view of a graph configuration that can also commit pending edits.
 */
public interface GraphConfigInternal extends GraphConfig
{
    /**
     * Applies pending changes made to the configuration
     */
    boolean applyChanges();
}
