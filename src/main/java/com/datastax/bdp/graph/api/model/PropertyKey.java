package com.datastax.bdp.graph.api.model;

import com.datastax.bdp.graph.api.Named;

import java.time.Duration;
import java.util.Collection;

/**
 * A property key: its name, value type and the validators its values must pass.
 */
public interface PropertyKey extends Named {

    ValueType dataType();

    Collection<? extends Validator<?>> validators();

    /**
     * Checks a value before it is stored; a value that fails throws IllegalArgumentException.
     */
    interface Validator<T> {
        void validate(T value);
    }

    interface Builder {
        Builder cardinality(Cardinality cardinality);

        Builder ttl(Duration ttl);

        Builder bounds(double minX, double minY, double maxX, double maxY);

        PropertyKey add();
    }
}
