/*
 * Implements the read side of Data over a MarshallingCache that subclasses supply, fetching it
 * anew through getCache() for each operation. Filtering keys by namespace and listing namespaces
 * both scan every stored key on each call, and return new sets that the caller may change.
 */
package com.datastax.bdp.gcore.shareddata;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

public abstract class AbstractData implements Data {


    protected abstract MarshallingCache getCache();

    @Override
    public <T> T get(Key<T> key) {
        return getCache().get(key);
    }

    @Override
    public <T> T getOrDefault(@Nonnull Key<T> key, @Nonnull T defaultValue) {
        T value = getCache().get(key);
        // A key that is absent and a key whose stored value reads as null both yield the default.
        if(value == null) return defaultValue;
        else return value;
    }

    @Override
    public Set<Key<?>> keySet() {
        return getCache().keySet();
    }

    @Override
    public Set<Key<?>> keySet(Namespace namespace) {
        Set<Key<?>> keys = new HashSet<>();
        getCache().keySet().forEach(key -> {
            // Namespaces are equal when their names are equal, so a separately created Namespace
            // with the same name matches.
            if(key.namespace().equals(namespace)) keys.add(key);
        });
        return keys;
    }

    public Set<Namespace> getNamespaces() {
        Set<Namespace> namespaces = new HashSet<>();
        getCache().keySet().forEach(key -> {
            namespaces.add(key.namespace());
        });
        return namespaces;
    }
}
