/*
 * Result set of adjacency list entries that can also be read as a stream. EMPTY is one shared
 * instance that reports size 0 and yields an empty iterator and an empty stream.
 */
package com.datastax.bdp.graph.impl.data.adjacency;

import com.datastax.bdp.graph.impl.data.ResultSet;

import java.util.Collections;
import java.util.Iterator;
import java.util.stream.Stream;

public interface AdjacencyListEntries extends ResultSet<AdjacencyListEntry> {
    Stream<AdjacencyListEntry> stream();

    public static final AdjacencyListEntries EMPTY = new AdjacencyListEntries() {
        @Override
        public int size() {
            return 0;
        }

        @Override
        public Iterator<AdjacencyListEntry> iterator() {
            return Collections.emptyIterator();
        }

        @Override
        public Stream<AdjacencyListEntry> stream() {
            return Stream.empty();
        }

    };

}
