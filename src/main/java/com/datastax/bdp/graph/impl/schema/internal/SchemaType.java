package com.datastax.bdp.graph.impl.schema.internal;

import com.datastax.bdp.graph.api.Named;

/**
 * Common interface for vertex/edge type definition
 */
public interface SchemaType extends Named {}
