package com.datastax.bdp.gcore.shareddata;

/**
 * Marker interface for immutable data in the {@link Data} container
 */
public interface Immutable {
}
