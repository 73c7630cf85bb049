package com.datastax.bdp.graph.impl;

import com.datastax.bdp.graph.api.DseGraphInternal;

import java.util.Optional;

/**
 * Opens the graphs of this node by name.
 */
public interface DseGraphFactory {

    DseGraphInternal open(String name);

    Optional<DseGraphInternal> getIfOpen(String graphName);

    DseGraphInternal getIfCachedOrOpenAndCache(String name);
}
