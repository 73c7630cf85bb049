package com.datastax.bdp.gcore.shareddata;

import com.datastax.dse.byos.shade.com.google.inject.assistedinject.Assisted;

/**
 * Factory interface with assisted system, keyspace and dataspace arguments for SharedData implementation creation
 */
public interface SharedDataFactory {
    SharedData create(@Assisted("system") boolean system, @Assisted("keyspace") String keyspace, @Assisted("dataspace") String dataspace);
}
