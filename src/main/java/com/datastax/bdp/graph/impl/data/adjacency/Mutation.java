package com.datastax.bdp.graph.impl.data.adjacency;

public class Mutation {

    private AdjacencyListEntries additions;
    private AdjacencyListEntries deletions;

    /**
     * Create a new {@link Mutation}.
     *
     * @param additions The {@link AdjacencyListEntries} to add.
     * @param deletions The {@link AdjacencyListEntries} to delete.
     */
    public Mutation(AdjacencyListEntries additions, AdjacencyListEntries deletions) {
        // Empty inputs are normalized to the shared EMPTY instance. A null argument fails with
        // NullPointerException on isEmpty.
        this.additions = additions.isEmpty() ? AdjacencyListEntries.EMPTY : additions;
        this.deletions = deletions.isEmpty() ? AdjacencyListEntries.EMPTY : deletions;
    }

    /**
     * @return The underlying {@link AdjacencyListEntries} which should be added.
     */
    public AdjacencyListEntries getAdditions() {
        return additions;
    }

    /**
     * @return The underlying {@link AdjacencyListEntries} which should be deleted.
     */
    public AdjacencyListEntries getDeletions() {
        return deletions;
    }
}
