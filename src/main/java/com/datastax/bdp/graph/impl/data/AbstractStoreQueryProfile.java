package com.datastax.bdp.graph.impl.data;

import com.datastax.bdp.gcore.datastore.CqlStatement;
import com.datastax.bdp.gcore.datastore.DatastoreQueryProfile;
import com.datastax.bdp.gcore.datastore.Statement;

/**
 * The profile of a store query: the statement, its options and whether the cache served it.
 */
public abstract class AbstractStoreQueryProfile extends DatastoreQueryProfile {

    public final boolean usesCache;

    protected AbstractStoreQueryProfile(CqlStatement statement, Statement.Options options, boolean usesCache) {
        super(statement, options);
        this.usesCache = usesCache;
    }

    public boolean usesCache() {
        return usesCache;
    }

    @Override
    public String toString() {
        return super.toString() + "[cache: " + usesCache + "]";
    }
}
