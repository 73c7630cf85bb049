package com.datastax.bdp.gcore.shareddata;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Test helper: shared data of one node, kept in a map with its values as JSON. A commit with a
 * listener hands it the live and the proposed version; the listener commits what goes live.
 */
public class MapSharedData implements SharedData {
    private final ObjectMapper mapper;
    private Map<Key<?>, String> live = new HashMap<>();

    public MapSharedData(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    private class View implements Data {
        final Map<Key<?>, String> values;

        View(Map<Key<?>, String> values) {
            this.values = values;
        }

        @Override
        public <T> T get(Key<T> key) {
            String json = values.get(key.untyped());
            if (json == null || key.valueType() == null)
                return (T) json;
            try {
                T value = mapper.readValue(json, key.valueType());
                return value instanceof Mutable ? (T) ((Mutable) value).clone() : value;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public <T> T getOrDefault(Key<T> key, T defaultValue) {
            T value = get(key);
            return value == null ? defaultValue : value;
        }

        @Override
        public Set<Key<?>> keySet() {
            return values.keySet();
        }

        @Override
        public Set<Key<?>> keySet(Namespace namespace) {
            return values.keySet().stream().filter(k -> k.namespace().equals(namespace)).collect(Collectors.toSet());
        }

        @Override
        public Set<Namespace> getNamespaces() {
            return values.keySet().stream().map(Key::namespace).collect(Collectors.toSet());
        }
    }

    private class Mutation extends View implements MutationBuilder {
        Mutation() {
            super(new HashMap<>(live));
        }

        @Override
        public <T> MutationBuilder put(Key<T> key, T value) {
            try {
                values.put(key.untyped(), mapper.writeValueAsString(value));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return this;
        }

        @Override
        public MutationBuilder remove(Key<?> key) {
            values.remove(key.untyped());
            return this;
        }

        @Override
        public void commit() {
            live = new HashMap<>(values);
        }

        @Override
        public void commit(Listener listener) {
            listener.changed(new View(live), new View(values));
        }

        @Override
        public Data snapshot() {
            return new View(new HashMap<>(values));
        }
    }

    @Override
    public MutationBuilder mutationBuilder() {
        return new Mutation();
    }

    @Override
    public <T> T get(Key<T> key) {
        return new View(live).get(key);
    }

    @Override
    public <T> T getOrDefault(Key<T> key, T defaultValue) {
        return new View(live).getOrDefault(key, defaultValue);
    }

    @Override
    public Set<Key<?>> keySet() {
        return live.keySet();
    }

    @Override
    public Set<Key<?>> keySet(Namespace namespace) {
        return new View(live).keySet(namespace);
    }

    @Override
    public Set<Namespace> getNamespaces() {
        return new View(live).getNamespaces();
    }

    @Override
    public void refresh() {
    }

    @Override
    public void consistentRead(ConsistentOperation operation) {
        operation.execute(this);
    }

    @Override
    public Data viewAt(Instant timestamp) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void registerListener(Listener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void unregisterListener(Listener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() {
    }
}
