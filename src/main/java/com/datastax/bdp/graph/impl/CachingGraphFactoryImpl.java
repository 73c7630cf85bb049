package com.datastax.bdp.graph.impl;

/**
 * The graph class named in a graph's configuration ("gremlin.graph").
 */
public class CachingGraphFactoryImpl {
}
