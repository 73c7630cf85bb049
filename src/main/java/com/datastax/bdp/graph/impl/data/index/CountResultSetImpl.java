/*
 * Result set for a count query. It holds a future of rows, and on the first call to size it reads
 * the count column of the first row; iterating it yields no ids.
 */
package com.datastax.bdp.graph.impl.data.index;

import com.datastax.bdp.gcore.datastore.Row;
import com.datastax.bdp.graph.impl.element.vertex.id.VertexIdInternal;
import com.datastax.dse.byos.shade.com.google.common.base.Throwables;

import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

public final class CountResultSetImpl implements IndexResultSet
{
    private int count = -1;
    CompletableFuture<Iterable<Row>> countFuture;

    CountResultSetImpl(CompletableFuture<Iterable<Row>> countFuture)
    {
        this.countFuture = countFuture;
    }

    @Override
    public int size()
    {
        try {
            // A count of -1 means it hasn't been read yet. The long is narrowed to int, and
            // failures are rethrown unchecked, with the cause unwrapped from ExecutionException.
            if (count < 0)
                count = (int) countFuture.get().iterator().next().getLong("count");

        } catch (InterruptedException e) {
            Throwables.propagate(e);
        } catch (ExecutionException e) {
            Throwables.propagate(e.getCause());
        }
        return count;
    }

    @Override
    public Iterator<VertexIdInternal> iterator()
    {
        return Collections.EMPTY_LIST.iterator();
    }
}
