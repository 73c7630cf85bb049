package com.datastax.bdp.graph.impl.idassigner;

/**
 * Assigns ids to the vertices a transaction adds.
 */
public class VertexIdAssigner {
}
