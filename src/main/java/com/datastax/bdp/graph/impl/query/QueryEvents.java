/*
 * Declares the state type that is reported when a query is built with invalid arguments. The class
 * only holds constants and cannot be instantiated.
 */
package com.datastax.bdp.graph.impl.query;

import com.datastax.bdp.gcore.events.StateType;
import com.datastax.bdp.gcore.events.attributes.BasicAttribute;

/**
 * Events of query building.
 */
public final class QueryEvents {

    public static final StateType<Void, BasicAttribute> INVALID_QUERY =
            new StateType<>("invalid-query", "A query was built with invalid arguments", Void.class, BasicAttribute.class);

    private QueryEvents() {
    }
}
