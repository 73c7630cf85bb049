/*
 * Holds adjacency list entries that may still be loading. Either constructor stores a future of an
 * ArrayList, completed at once for a collection or derived from an iterable future through
 * thenApply, so the entries are copied once on completion and later calls share that list.
 * iterator, stream and size each block in contents until the future finishes, and an interruption
 * or a load failure is rethrown through Throwables.propagate.
 */
package com.datastax.bdp.graph.impl.data.adjacency;

import com.datastax.dse.byos.shade.com.google.common.base.Throwables;
import com.datastax.dse.byos.shade.com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Stream;

public final class AdjacencyListEntriesStandardImpl implements AdjacencyListEntries {

    private final CompletableFuture<List<AdjacencyListEntry>> adjacencyListFuture;

    public AdjacencyListEntriesStandardImpl(Collection<AdjacencyListEntry> entries) {
        this.adjacencyListFuture = CompletableFuture.completedFuture(new ArrayList<>(entries));
    }

    public AdjacencyListEntriesStandardImpl(CompletableFuture<Iterable<AdjacencyListEntry>> adjacencyListFuture) {
        this.adjacencyListFuture = adjacencyListFuture.thenApply(adjacencyListEntries -> {
            ArrayList<AdjacencyListEntry> entries = new ArrayList<>();
            Iterables.addAll(entries, adjacencyListEntries);
            return entries;
        });
    }

    @Override
    public Iterator<AdjacencyListEntry> iterator() {
        return contents().iterator();
    }

    @Override
    public Stream<AdjacencyListEntry> stream() {
        return contents().stream();
    }

    private List<AdjacencyListEntry> contents() {
        Optional<List<AdjacencyListEntry>> result = Optional.empty();
        try {
            result = Optional.of(adjacencyListFuture.get());
        } catch (InterruptedException e) {
            Throwables.propagate(e);
        } catch (ExecutionException e) {
            // The ExecutionException wrapper is dropped so that callers see the loader's own
            // exception.
            Throwables.propagate(e.getCause());
        }
        return result.orElseGet(Collections::emptyList);
    }

    @Override
    public int size() {
        return contents().size();
    }

}
