package com.datastax.bdp.gcore.shareddata;

import java.time.Instant;

import javax.annotation.Nonnull;

/**
 * Interface for shared, versioned data, where each version is immutable.
 */
public interface SharedData extends AutoCloseable, Data {

    /**
     * A listener that ignores every change. It fits wherever a Listener is required but no
     * reaction is wanted, for example in MutationBuilder.commit(Listener).
     */
    Listener NULL_LISTENER = (Data oldData, Data newData) -> {};

    /**
     * Listener for changes (consistent atomic mutations) to the shared store, providing readonly, immutable data views
     */
    interface Listener {
        /**
         * Receives the views before and after one atomic mutation, and both are non-null.
         * ListenerUtils.processChanges can turn the pair into per-key removed, added and modified
         * changes for a namespace.
         */
        void changed(@Nonnull Data oldData, @Nonnull Data newData);
    }


    /**
     * Refresh the underlying store.
     */
    void refresh();

    /**
     * Creates a builder for mutations of the underlying data store
     *
     * @return a new <code>MutationBuilder</code> for the most recent version of the underlying store
     */
    MutationBuilder mutationBuilder();


    /**
     * Functional interface providing a consistent view of the shared data
     */
    @FunctionalInterface
    interface ConsistentOperation {
        /**
         * Every read made within one call sees the same data version.
         */
        void execute(Data data);
    }

    /**
     * Runs the operation on a read-only, consistent view of the shared data state.
     *
     * @param operation function of type {@link ConsistentOperation} receiving the read-only data
     */
    void consistentRead(ConsistentOperation operation);


    /**
     * Return a read only view of the underlying Data at the given timestamp
     * @param timestamp point in time to provide a view on
     * @return a new Data object providing readonly access to the underlying data at the given timestamp
     */
    Data viewAt(@Nonnull Instant timestamp);


    /**
     * Register a listener.
     * @param listener Listener to be notified about transactional changes in the shared data store
     */
    void registerListener(@Nonnull Listener listener);


    /**
     * De-register a listener
     * @param listener previously registered Listener
     */
    void unregisterListener(@Nonnull Listener listener);




    /**
     * Mutation builder for shared data
     */
    interface MutationBuilder extends Data {

        /**
         * Update the value for the key to the provided new value
         */
        <ValueType> MutationBuilder put(@Nonnull Key<ValueType> key, @Nonnull ValueType value);

        /**
         * Remove the provided key from the store
         */
        MutationBuilder remove(@Nonnull Key<?> key);

        /**
         * Commit the mutations. All recorded and enqueued mutations are executed in the store.
         */
        void commit();

        /**
         * Commit the mutations and notify the provided (additional) listener after successful commit about the change.
         *
         * @param listener listener to notify with the successfully applied Data instance.
         */
        void commit(Listener listener);


        /**
         * Create a consistent, immutable snapshot of all mutations against the underlying data on the current builder location.
         *
         * @return A Data instance as a snapshot of the current view extended by all enqueued and executed mutations in this
         * specific builder
         */
        Data snapshot();


    }
}
