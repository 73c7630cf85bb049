package com.datastax.bdp.graph.impl;

import com.datastax.dse.byos.shade.com.google.inject.Binder;

/**
 * Bindings that replace those of a graph's module when the graph is opened.
 */
public interface OverridesProvider {

    void override(Binder binder);
}
