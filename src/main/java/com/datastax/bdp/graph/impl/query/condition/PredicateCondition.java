package com.datastax.bdp.graph.impl.query.condition;

import com.bpodgursky.jbool_expressions.Expression;
import com.bpodgursky.jbool_expressions.Variable;
import com.datastax.bdp.graph.api.property.DsegPredicate;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyInternal;

import java.util.Iterator;
import java.util.Objects;
import java.util.function.Predicate;

import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.Property;

/**
 * A condition on one property key: the key's value satisfies the predicate against the given
 * value. It is the leaf of a query's condition, held in a {@link Variable}; an element satisfies it
 * when one of its values of the key does.
 */
public final class PredicateCondition implements Predicate<Object> {

    private final PropertyKeyInternal key;
    private final DsegPredicate predicate;
    private final Object value;

    public PredicateCondition(PropertyKeyInternal key, DsegPredicate predicate, Object value) {
        this.key = key;
        this.predicate = predicate;
        this.value = value;
    }

    /**
     * The condition as a leaf of an element condition.
     */
    public static <E> Expression<E> of(PropertyKeyInternal key, DsegPredicate predicate, Object value) {
        return (Expression) Variable.of(new PredicateCondition(key, predicate, value));
    }

    public PropertyKeyInternal getKey() {
        return key;
    }

    public DsegPredicate getPredicate() {
        return predicate;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean test(Object element) {
        Iterator<? extends Property<?>> properties = ((Element) element).properties(key.name());
        while (properties.hasNext()) {
            if (predicate.test(properties.next().value(), value)) return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PredicateCondition)) return false;
        PredicateCondition oth = (PredicateCondition) o;
        return key.equals(oth.key) && predicate.equals(oth.predicate) && Objects.equals(value, oth.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, predicate, value);
    }

    @Override
    public String toString() {
        return key.name() + " " + predicate + " " + value;
    }
}
