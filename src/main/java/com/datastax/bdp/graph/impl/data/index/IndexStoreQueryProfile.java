/*
 * Records, for profiling one index query, the CQL statement, its options and the usesCache flag
 * through the parent, plus the type of vertex index used.
 */
package com.datastax.bdp.graph.impl.data.index;

import com.datastax.bdp.gcore.datastore.CqlStatement;
import com.datastax.bdp.gcore.datastore.Statement;
import com.datastax.bdp.graph.api.model.VertexIndex;
import com.datastax.bdp.graph.impl.data.AbstractStoreQueryProfile;

/**
 * Store profile for an index query, with the kind of index used.
 */
public class IndexStoreQueryProfile extends AbstractStoreQueryProfile {

    public final VertexIndex.Type indexType;

    public IndexStoreQueryProfile(CqlStatement statement, Statement.Options options, boolean usesCache, VertexIndex.Type indexType) {
        super(statement, options, usesCache);
        this.indexType = indexType;
    }

    @Override
    public String toString() {
        // Appends the index type after the parent's text, e.g. "...[index type: X]" where X is the
        // enum's own string.
        return super.toString() + "[index type: " + indexType + "]";
    }
}
