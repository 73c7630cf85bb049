/*
 * Profiles one adjacency store query by adding whether it used a vertex-centric index and whether
 * it was partitioned to the statement, options and cache flag kept by the base profile. Both flags
 * are appended to the base `toString` output.
 */
package com.datastax.bdp.graph.impl.data.adjacency;

import com.datastax.bdp.gcore.datastore.CqlStatement;
import com.datastax.bdp.gcore.datastore.Statement;
import com.datastax.bdp.graph.impl.data.AbstractStoreQueryProfile;

public class AdjacencyStoreQueryProfile extends AbstractStoreQueryProfile {

    /**
     * These flags are public and also exposed through getters. Both are fixed at construction.
     */
    public final boolean usesIndex;
    public final boolean isPartitioned;

    public AdjacencyStoreQueryProfile(
            final CqlStatement statement, final Statement.Options options,
            final boolean usesCache, final boolean usesIndex,
            final boolean isPartitioned) {
        super(statement, options, usesCache);
        this.usesIndex = usesIndex;
        this.isPartitioned = isPartitioned;
    }

    public boolean usesIndex() {
        return usesIndex;
    }

    public boolean isPartitioned() {
        return isPartitioned;
    }

    @Override
    public String toString() {
        return super.toString() + "[index: " + usesIndex + "]"+ "[partitioned: " + isPartitioned + "]";
    }

}
