package com.datastax.bdp.plugin;

/**
 * A part of the node that the node starts in setup, in the order its {@link DsePlugin} annotation gives.
 */
public abstract class AbstractPlugin {

    /**
     * Creates what the plugin keeps in the database; called at start when the plugin is enabled.
     */
    public void setupSchema() {
    }

    public boolean isEnabled() {
        return true;
    }
}
