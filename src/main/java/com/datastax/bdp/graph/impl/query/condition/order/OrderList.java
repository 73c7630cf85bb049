/*
 * Keeps a query's (property key, order) pairs in the order they were added. add appends to the
 * list until makeImmutable freezes it for good. The two shared constants are frozen empty lists.
 */
package com.datastax.bdp.graph.impl.query.condition.order;

import com.datastax.bdp.gcore.datastore.Order;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyInternal;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * The orders of a query, by property key, first one first. NO_ORDER and COMPLEX_ORDER are shared
 * constants that callers compare by identity.
 */
public class OrderList implements Iterable<OrderList.OrderEntry> {

    public static final OrderList NO_ORDER = new OrderList().makeImmutable();

    /**
     * Being empty, it is equals to NO_ORDER, so only == tells a complex order apart from no order.
     */
    public static final OrderList COMPLEX_ORDER = new OrderList().makeImmutable();

    private final List<OrderEntry> entries = new ArrayList<>(3);
    /**
     * Once makeImmutable sets this it stays set, and add then throws IllegalStateException.
     */
    private boolean immutable = false;

    public void add(PropertyKeyInternal key, Order order) {
        Preconditions.checkState(!immutable, "This order list is immutable");
        entries.add(new OrderEntry(key, order));
    }

    /**
     * Returns this so the constants can be created and frozen in a single expression.
     */
    public OrderList makeImmutable() {
        immutable = true;
        return this;
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    public int size() {
        return entries.size();
    }

    public OrderEntry get(int index) {
        return entries.get(index);
    }

    @Override
    public Iterator<OrderEntry> iterator() {
        return entries.iterator();
    }

    @Override
    public boolean equals(Object o) {
        // Two lists are equal when their entries match pairwise in the same order, so [a ASC, b
        // DESC] differs from [b DESC, a ASC].
        return this == o || (o instanceof OrderList && entries.equals(((OrderList) o).entries));
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    @Override
    public String toString() {
        return entries.toString();
    }

    public static class OrderEntry {

        private final PropertyKeyInternal key;
        private final Order order;

        public OrderEntry(PropertyKeyInternal key, Order order) {
            // checkNotNull throws NullPointerException on a null key or order, so equals, hashCode
            // and toString below need no null guards.
            this.key = Preconditions.checkNotNull(key);
            this.order = Preconditions.checkNotNull(order);
        }

        public PropertyKeyInternal getKey() {
            return key;
        }

        public Order getOrder() {
            return order;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof OrderEntry && key.equals(((OrderEntry) o).key) && order == ((OrderEntry) o).order;
        }

        @Override
        public int hashCode() {
            return Objects.hash(key, order);
        }

        @Override
        public String toString() {
            return key.name() + " " + order;
        }
    }
}
