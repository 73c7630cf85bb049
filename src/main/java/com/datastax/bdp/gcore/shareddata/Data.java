/*
 * Defines a read-only key/value view whose keys are grouped into namespaces and may carry a value
 * class that the implementation uses when reading. Key equality and hashing ignore the value
 * class, so typed and untyped keys with the same namespace and name match each other. A value can
 * therefore be stored once under an untyped key and read back through any typed one. Namespaces
 * compare by name alone and are created only through forName.
 */
package com.datastax.bdp.gcore.shareddata;

import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

/**
 * Immutable abstraction for simple shared data. Any mutations must be done by {@link SharedData}
 */
public interface Data {

    <T> T get(@Nonnull Key<T> key);
    <T> T getOrDefault(@Nonnull Key<T> key, T defaultValue);
    Set<Key<?>> keySet();
    Set<Key<?>> keySet(@Nonnull Namespace namespace);
    Set<Namespace> getNamespaces();


    /**
     * Class representing a key in a name, value store, where the name is split in two parts: a namespace and a name.
     * An optional serialization class is also provided for use by the underlying implementation.
     */
    class Key<ValueType> {
        private final Namespace namespace;
        private final String name;
        /**
         * A null value marks an untyped key. It is left out of equality and hashing.
         */
        private Class<? extends ValueType> valueType;

        Key(@Nonnull Namespace namespace, @Nonnull String name, Class<? extends ValueType> valueType) {
            // A null, empty or whitespace-only name throws IllegalArgumentException. The namespace
            // is not checked here.
            Preconditions.checkArgument(StringUtils.isNotBlank(name));
            this.namespace = namespace;
            this.name = name;
            this.valueType = valueType;
        }

        public Namespace namespace() {
            return namespace;
        }

        public String name() {
            return name;
        }


        Class<? extends ValueType> valueType() {
            return valueType;
        }


        /**
         * Returns a copy with the same namespace and name but a different value class, so it
         * equals this key and finds the same stored entry.
         */
        public <VT> Key<VT> as(@Nonnull Class<? extends VT> valueType) {
            return new Key<VT>(namespace, name, valueType);
        }

        @Override
        public String toString() {
            // For namespace "cfg", name "port" and Integer this gives "Namespace[cfg].port
            // (java.lang.Integer)"; untyped keys drop the bracketed part.
            return namespace + "." + name  + (valueType != null ? " (" + valueType.getName() + ")" : "");
        }

        @Override
        public int hashCode() {
            // The value class is left out so that hashing agrees with equals.
            return Objects.hash(namespace, name);
        }

        @Override
        public boolean equals(Object obj) {
            if(this == obj) return true;
            // Because getClass is compared, an instance of a subclass never equals a plain Key.
            if (obj == null || getClass() != obj.getClass()) return false;

            Key that = (Key)obj;
            return Objects.equals(name, that.name)
                    && Objects.equals(namespace, that.namespace);
        }

        /**
         * Returns a raw Key with a null value class. It still equals this key.
         */
        public Key untyped() {
            return new Key(namespace, name, null);
        }
    }

    /**
     * Namespace grouping the names of keys.
     */
    class Namespace {
        private String name;

        /**
         * Private, so forName is the only way to create a namespace.
         */
        private Namespace(String name) {
            this.name = name;
        }

        public <ValueType> Key<ValueType> key(@Nonnull String name, @Nonnull Class<? extends ValueType> valueType) {
            return new Key<ValueType>(this, name, valueType);
        }


        /**
         * Returns an untyped key; reading through it gives the stored value with no conversion.
         */
        public Key<?> key(@Nonnull String name) {
            return new Key(this, name, null);
        }

        public static Namespace forName(String name) {
            return new Namespace(name);
        }

        public String name() {
            return name;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Namespace that = (Namespace) o;
            return Objects.equals(name, that.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name);
        }

        @Override
        public String toString() {
            return "Namespace[" + name + ']';
        }
    }


}
