/*
 * Holds an index query's vertex ids as a future set, either already completed or derived from a
 * future of ids. size and iterator both block until the ids arrive and rethrow any failure
 * unchecked.
 */
package com.datastax.bdp.graph.impl.data.index;

import com.datastax.bdp.graph.impl.element.vertex.id.VertexIdInternal;
import com.datastax.dse.byos.shade.com.google.common.base.Throwables;
import com.datastax.dse.byos.shade.com.google.common.collect.Iterables;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

public final class IndexResultSetStandardImpl implements IndexResultSet
{
    private final CompletableFuture<LinkedHashSet<VertexIdInternal>> idsFuture;

    IndexResultSetStandardImpl(LinkedHashSet<VertexIdInternal> contents)
    {
        this.idsFuture = CompletableFuture.completedFuture(contents);
    }

    IndexResultSetStandardImpl(CompletableFuture<Iterable<VertexIdInternal>> idsFuture)
    {
        // Collecting into a LinkedHashSet drops repeated ids and keeps first-seen order: the ids
        // a, b, a give the set a, b with size 2.
        this.idsFuture = idsFuture.thenApply((ids) -> {
            LinkedHashSet<VertexIdInternal> contents = new LinkedHashSet<VertexIdInternal>();
            Iterables.addAll(contents, ids);
            return contents;
        });
    }

    @Override
    public int size()
    {
        return contents().size();
    }

    @Override
    public Iterator<VertexIdInternal> iterator()
    {
        return contents().iterator();
    }

    private LinkedHashSet<VertexIdInternal> contents()
    {
        Optional<LinkedHashSet<VertexIdInternal>> result = Optional.empty();
        try {
            // Each call waits on the same future and gets back the same set, so size and iteration
            // agree.
            result = Optional.of(idsFuture.get());
        } catch (InterruptedException e) {
            Throwables.propagate(e);
        } catch (ExecutionException e) {
            Throwables.propagate(e.getCause());
        }
        return result.orElseGet(() -> new LinkedHashSet<VertexIdInternal>(0));
    }
}
