/*
 * An edge label reports its name and directionality; its builder takes an optional cardinality and
 * time to live, then add() returns the label.
 */
package com.datastax.bdp.graph.api.model;

import com.datastax.bdp.graph.api.Named;

import java.time.Duration;

/**
 * An edge label.
 */
public interface EdgeLabel extends Named {

    enum Directionality {
        Unidirectional, Bidirectional
    }

    Directionality directionality();

    interface Builder {
        Builder cardinality(Cardinality cardinality);

        Builder ttl(Duration ttl);

        EdgeLabel add();
    }
}
