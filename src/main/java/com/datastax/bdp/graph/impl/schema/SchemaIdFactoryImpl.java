/*
 * Hands out schema ids from two separate allocators, one for vertex labels and one for every other
 * schema element type. Each allocator is built from its own builder taken from the same provider.
 * Both use quorum and serial consistency and datacenter 0, but they differ in upper bound,
 * starting value and partition hash. As a result, vertex label ids take the small range from 1 to
 * Short.MAX_VALUE, and the other ids start at Short.MAX_VALUE.
 */
package com.datastax.bdp.graph.impl.schema;

import com.datastax.bdp.graph.id.allocator.IdAllocator;
import com.datastax.bdp.graph.impl.schema.internal.SchemaIdFactory;
import com.datastax.bdp.graph.impl.schema.internal.SchemaIdInternal;
import com.datastax.dse.byos.shade.javax.inject.Inject;
import com.datastax.dse.byos.shade.javax.inject.Provider;

import org.apache.cassandra.db.ConsistencyLevel;

public class SchemaIdFactoryImpl implements SchemaIdFactory
{

    private final IdAllocator vertexLabelIdAllocator, otherIdAllocator;

    @Inject
    SchemaIdFactoryImpl(Provider<IdAllocator.Builder> builderProvider)
    {
        IdAllocator.Builder builder = builderProvider.get();

        // Vertex label ids start at 1 and are bounded by Short.MAX_VALUE, which is 32767.
        vertexLabelIdAllocator = builder.idUpperBound(Short.MAX_VALUE)
                                        .idInitialValue(1)
                                        .partitionHash(-1)
                                        .datacenterId((short) 0)
                                        .ordinaryConsistency(ConsistencyLevel.QUORUM)
                                        .serialConsistency(ConsistencyLevel.SERIAL)
                                        .build();

        // A second builder is fetched instead of reusing the first one, whose settings were
        // already applied.
        builder = builderProvider.get();
        otherIdAllocator = builder.idUpperBound(Integer.MAX_VALUE)
                                  .idInitialValue(Short.MAX_VALUE)
                                  .partitionHash(-2)
                                  .datacenterId((short) 0)
                                  .ordinaryConsistency(ConsistencyLevel.QUORUM)
                                  .serialConsistency(ConsistencyLevel.SERIAL)
                                  .build();
    }

    @Override
    public SchemaIdInternal create(final SchemaIdInternal.Type type)
    {

        switch (type)
        {
            case VertexLabel:
                // Each call reserves a block of one id and takes its only entry. The long is cast
                // to int, and this fits because both upper bounds are at most Integer.MAX_VALUE.
                return new SchemaIdImpl((int) vertexLabelIdAllocator.getBlock(1).getId(0));
            default:
                // Any type other than VertexLabel draws from the shared second allocator.
                return new SchemaIdImpl((int) otherIdAllocator.getBlock(1).getId(0));
        }
    }
}
