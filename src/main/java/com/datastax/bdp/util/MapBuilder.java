package com.datastax.bdp.util;

import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;
import com.datastax.dse.byos.shade.com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Small helpers that build and fill maps.
 */
public class MapBuilder<K, V> {
    private List<K> keys;
    private List<V> values;

    /**
     * Builds an immutable map from keys and values given in the same order.
     */
    public static <K, V> MapBuilder<K, V> immutable() {
        return new MapBuilder<>();
    }

    /**
     * Puts the value only if it is not null.
     */
    public static <K, V> void putIfNotNull(Map<K, V> map, K key, V value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    @SafeVarargs
    public final MapBuilder<K, V> withKeys(K... keys) {
        this.keys = Arrays.asList(keys);
        return this;
    }

    @SafeVarargs
    public final MapBuilder<K, V> withValues(V... values) {
        this.values = Arrays.asList(values);
        return this;
    }

    public Map<K, V> build() {
        Preconditions.checkArgument(keys.size() == values.size(), "%s keys but %s values", keys.size(), values.size());
        ImmutableMap.Builder<K, V> builder = ImmutableMap.builder();
        for (int i = 0; i < keys.size(); i++) {
            builder.put(keys.get(i), values.get(i));
        }
        return builder.build();
    }
}
