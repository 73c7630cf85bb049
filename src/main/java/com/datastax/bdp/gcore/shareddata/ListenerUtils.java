/*
 * Compares two Data views inside one namespace and reports each differing key to a consumer as a
 * Removed, Added or Modified change. Each change carries the old and new values, read again
 * through a key retyped to the requested class. Both views are first flattened into maps of the
 * values get returns for the namespace's keys. Guava's Maps.difference then sorts the keys by
 * comparing those values with equals. Removals are reported first, then additions, then
 * modifications, and keys with equal values produce no change.
 */
package com.datastax.bdp.gcore.shareddata;

import com.datastax.dse.byos.shade.com.google.common.collect.MapDifference;
import com.datastax.dse.byos.shade.com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

public class ListenerUtils {

    public enum Operation {
        Added, Removed, Modified
    }

    public static class Change<T> {
        private final Operation operation;
        private final Data.Key<T> key;
        private final T oldValue;
        private final T newValue;

        public Change(Operation operation, Data.Key<T> key, T oldValue, T newValue) {
            this.operation = operation;
            this.key = key;
            this.oldValue = oldValue;
            this.newValue = newValue;
        }

        public Operation operation() {
            return operation;
        }

        public T oldValue() {
            return oldValue;
        }

        public T newValue() {
            return newValue;
        }

        public Data.Key<T> key() {
            return key;
        }
    }

    public static <T> void processChanges(@Nonnull Data oldData,
                                          @Nonnull Data newData,
                                          Data.Namespace namespace,
                                          Class<T> valueType,
                                          Consumer<Change<T>> consumer) {

        // The namespace filter comes from Data.keySet(namespace), so keys in any other namespace
        // never appear in a change.
        MapDifference<Data.Key<?>, Object> difference = Maps.difference(toMap(oldData, namespace), toMap(newData, namespace));

        for(Data.Key<?> key : difference.entriesOnlyOnLeft().keySet()) {
            key = key.as(valueType);
            // For a removed key the new value is whatever newData.get returns for an absent key,
            // which is null for cache-backed views. The casts to T are unchecked, so a mismatched
            // valueType surfaces only where the consumer uses the value.
            consumer.accept(new Change<T>(Operation.Removed, (Data.Key<T>)key, (T)oldData.get(key), (T)newData.get(key)));
        }

        for(Data.Key<?> key : difference.entriesOnlyOnRight().keySet()) {
            key = key.as(valueType);
            // For an added key the old value is what oldData returns for an absent key, mirroring
            // the removed case.
            consumer.accept(new Change<T>(Operation.Added, (Data.Key<T>)key, (T)oldData.get(key), (T)newData.get(key)));
        }

        // A key lands here only when both maps hold it and the two values are not equal by equals.
        for(Data.Key<?> key : difference.entriesDiffering().keySet()) {
            key = key.as(valueType);
            consumer.accept(new Change<T>(Operation.Modified, (Data.Key<T>)key, (T)oldData.get(key), (T)newData.get(key)));
        }

    }

    /**
     * The values are taken through the keys exactly as listed by keySet, so any conversion is
     * decided by those keys' own value classes.
     */
    private static Map<Data.Key<?>, Object> toMap(@Nonnull Data data, Data.Namespace namespace) {
        Map<Data.Key<?>, Object> map = new HashMap<>();
        for(Data.Key<?> key : data.keySet(namespace)) {
            map.put(key, data.get(key));
        }
        return map;
    }
}
