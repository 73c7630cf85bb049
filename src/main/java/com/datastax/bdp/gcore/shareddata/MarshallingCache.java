/*
 * Holds one version of shared data as raw values, each paired with a UUID timestamp and stored
 * under an untyped key. Values are converted lazily into typed objects on read, and each
 * conversion is memoized per key and value class. String, number, Boolean, Instant, Duration and
 * InetAddress values are returned as stored, enums are parsed from their names, and all other
 * types are read from a JSON string by Jackson. Those JSON-read types must implement Mutable or
 * Immutable, and Mutable results are cloned on every read. mutation() copies the values and
 * conversions into a new cache for another version, so put and remove on the copy leave this
 * cache's values map unchanged.
 */
package com.datastax.bdp.gcore.shareddata;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class MarshallingCache {

    private UUID uuid;
    /**
     * The raw values, always keyed by untyped keys through put and remove.
     */
    private Map<Data.Key<?>, TimestampedValue> values;
    /**
     * The memoized conversions. A ConcurrentHashMap lets concurrent readers fill and read it
     * without external locking.
     */
    private Map<TypedKey, Object> unmarshalledValues;
    private ObjectMapper mapper;
    private MarshallingCache parent;

    private MarshallingCache() {}

    public MarshallingCache(UUID uuid, Map<Data.Key<?>, TimestampedValue> values, ObjectMapper mapper) {
        this();
        this.uuid = uuid;
        // The copy is shallow: the map is new, but the TimestampedValue objects are shared with
        // the caller.
        this.values = new HashMap<>(values);
        this.unmarshalledValues = new ConcurrentHashMap<>();
        this.mapper = mapper;
    }


    public MarshallingCache mutation(UUID mutationTime) {
        // This clears this cache's own parent link, so each cache keeps a back-reference only to
        // the version it was copied from.
        this.parent = null;
        MarshallingCache marshallingCache = new MarshallingCache(mutationTime, values, mapper);
        // Carrying the conversions over avoids parsing them again. A later put or remove on the
        // copy clears entries only in the copy.
        marshallingCache.unmarshalledValues = new ConcurrentHashMap<>(unmarshalledValues);
        marshallingCache.parent = this;
        return marshallingCache;
    }

    public UUID getUUID() {
        return uuid;
    }

    public <ValueType> ValueType get(Data.Key<ValueType> key) {
        if(parent != null) parent.get(key);
        // Key equality ignores the value class, so a typed key finds the entry that put stored
        // under the untyped key.
        TimestampedValue value = values.get(key);
        if (value == null) return null;

        // Untyped reads return the raw object without memoizing or cloning it.
        if (key.valueType() == null) {
            return (ValueType) value.getValue();
        }
        TypedKey typedKey = new TypedKey(key);
        ValueType unmarshalledValue = (ValueType) unmarshalledValues.get(typedKey);
        if (unmarshalledValue == null) {
            Object rawValue = value.getValue();
            Class<? extends ValueType> valueType = key.valueType();
            // These types are cast rather than converted, so the stored object must already be an
            // instance of the requested class or the caller gets a ClassCastException.
            if (valueType.equals(String.class)
                    || valueType.equals(Integer.class)
                    || valueType.equals(Long.class)
                    || valueType.equals(Double.class)
                    || valueType.equals(Float.class)
                    || valueType.equals(Boolean.class)
                    || valueType.equals(Instant.class)
                    || valueType.equals(Duration.class)
                    || InetAddress.class.isAssignableFrom(valueType)) {
                unmarshalledValue = (ValueType) rawValue;
                unmarshalledValues.put(typedKey, unmarshalledValue);
            } else if (Enum.class.isAssignableFrom(valueType)) {
                // The raw value must be a String holding a constant's name. For example, TimeUnit
                // with "SECONDS" gives TimeUnit.SECONDS, while an unknown name throws
                // IllegalArgumentException.
                ValueType enumValue = (ValueType) Enum.valueOf((Class) valueType, (String)rawValue);
                unmarshalledValues.put(typedKey, enumValue);
                unmarshalledValue = enumValue;
            } else {

                try {
                    // The raw value must be a JSON string. Any Jackson IOException is rethrown as
                    // UnmarshallableValueException, and nothing is memoized.
                    unmarshalledValue = mapper.readValue((String) rawValue, valueType);
                    // A parsed object that implements neither marker is rejected before it is
                    // memoized, so it fails again on every read.
                    if (!(unmarshalledValue instanceof Immutable)
                            && !(unmarshalledValue instanceof Mutable))
                        throw new IllegalStateException(valueType + " must implement either Mutable or Immutable");
                    unmarshalledValues.put(typedKey, unmarshalledValue);
                } catch (IOException e) {
                    throw new UnmarshallableValueException("Unmarshallable value for key " + key, e);
                }

            }
        }

        // Memoized Mutable objects are cloned so that callers can never change the cached
        // instance, while Immutable objects are shared as is.
        if (unmarshalledValue instanceof Mutable)
            unmarshalledValue = (ValueType) ((Mutable) unmarshalledValue).clone();

        return unmarshalledValue;
    }

    TimestampedValue put(Data.Key<?> key, MarshallingCache.TimestampedValue value) {
        // This clears every memoized conversion for the key, whatever its class, because
        // TypedKey.key is matched with Key.equals, which ignores the value class.
        clearUnmarshalledValue(key);
        // Storing under the untyped key keeps one entry per namespace and name. The previous
        // value, or null, is returned.
        return values.put(key.untyped(), value);
    }

    TimestampedValue remove(Data.Key<?> key) {
        clearUnmarshalledValue(key);
        return values.remove(key.untyped());
    }

    private void clearUnmarshalledValue(Data.Key<?> key) {
        // Removing through a ConcurrentHashMap key-set iterator deletes the entry from the map and
        // does not throw when other threads change the map at the same time.
        Iterator<TypedKey> iterator = unmarshalledValues.keySet().iterator();
        while(iterator.hasNext()) {
            TypedKey tkey = iterator.next();
            if(tkey.key.equals(key)) {
                iterator.remove();
            }
        }
    }

    /**
     * Returns the live map, not a copy.
     */
    Map<Data.Key<?>, MarshallingCache.TimestampedValue> getValues() {
        return values;
    }

    Map<TypedKey, Object> getUnmarshalledValues() {
        return unmarshalledValues;
    }


    public Set<Data.Key<?>> keySet() {
        return values.keySet();
    }

    /**
     * Unlike Key, equality here includes the value class, so one key read as two classes keeps two
     * memoized objects.
     */
    private static class TypedKey {
        private Data.Key<?> key;

        TypedKey(Data.Key<?> key) {
            this.key = key;
        }

        @Override
        public int hashCode() {
            return Objects.hash(key.name(), key.namespace(), key.valueType());
        }

        @Override
        public boolean equals(Object obj) {
            if(this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;

            TypedKey that = (TypedKey)obj;
            return Objects.equals(key.name(), that.key.name())
                    && Objects.equals(key.namespace(), that.key.namespace())
                    && Objects.equals(key.valueType(), that.key.valueType());
        }

        @Override
        public String toString() {
            return key.toString();
        }
    }

    /**
     * A stored raw value paired with the UUID timestamp of the version that wrote it.
     */
    static class TimestampedValue {
        private Object value;
        private UUID timestamp;

        public TimestampedValue(Object value, UUID timestamp) {
            this.value = value;
            this.timestamp = timestamp;
        }

        public Object getValue() {
            return value;
        }

        public UUID getTimestamp() {
            return timestamp;
        }
    }
}
