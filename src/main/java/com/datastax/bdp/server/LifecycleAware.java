package com.datastax.bdp.server;

/**
 * A node component that is told once that the node has started.
 */
public interface LifecycleAware {
    void postStart();
}
