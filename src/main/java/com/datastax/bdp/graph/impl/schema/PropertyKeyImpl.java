/*
 * Holds the full definition of a property key and turns incoming values into the form stored for
 * it. Values pass through convert, which refuses null and parses text through the type's
 * valueOf(String) when the type is not text. It then checks the class and runs each validator.
 * Conditions pass through convertCondition, which does the same without validators and unpacks
 * collections. Columns are built afresh on each call, and remove marks the key removed before the
 * schema drops it from every holder.
 */
package com.datastax.bdp.graph.impl.schema;

import com.datastax.bdp.gcore.datastore.Column;
import com.datastax.bdp.gcore.datastore.ValueTypeInternal;
import com.datastax.bdp.gcore.shareddata.Mutable;
import com.datastax.bdp.graph.api.model.Cardinality;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.RelationType;
import com.datastax.bdp.graph.impl.schema.internal.SchemaElementInternal;
import com.datastax.bdp.graph.impl.schema.internal.SchemaIdInternal;
import com.datastax.bdp.graph.impl.schema.internal.SchemaInternal;
import com.datastax.bdp.graph.impl.schema.validator.BoundsValidator;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.tinkerpop.gremlin.structure.T;

/**
 * Property key schema element: value type, TTL, cardinality, validators, and its meta-properties
 * through the container. In a vertex table its column is its name; in a relation's table the
 * column has the relation prefix.
 */
public class PropertyKeyImpl extends PropertyKeyContainerImpl implements PropertyKeyInternal, Mutable<PropertyKeyImpl> {

    @JsonProperty
    private ValueTypeInternal dataType;

    @JsonProperty
    private Optional<Duration> ttl;

    @JsonProperty
    private Cardinality cardinality;

    /**
     * Each validator is written with a "type" property naming its subtype; only the bounds
     * validator is registered with Jackson here.
     */
    @JsonProperty
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
    @JsonSubTypes({@JsonSubTypes.Type(value = BoundsValidator.class, name = "bounds")})
    private List<Validator<?>> validators = new ArrayList<>();

    /**
     * No-arg form for Jackson deserialization.
     */
    public PropertyKeyImpl() {
    }

    /**
     * The name is a String, or TinkerPop's T.value for the value of a property.
     */
    public PropertyKeyImpl(SchemaElementInternal parent, SchemaIdInternal id, Object name, ValueTypeInternal dataType,
                           Optional<Duration> ttl, Cardinality cardinality, Collection<? extends Validator<?>> validators) {
        // A T is replaced by its accessor string; any other name must be a String, or the cast
        // throws ClassCastException.
        super(parent, id, name instanceof T ? ((T) name).getAccessor() : (String) name);
        this.dataType = dataType;
        this.ttl = ttl;
        this.cardinality = cardinality;
        // Validators are copied into the key's own list, so the caller's collection can change
        // afterwards without touching the key.
        this.validators.addAll(validators);
        // Only keys built from a definition are marked new; the cloning constructor below does not
        // mark them.
        setNew();
    }

    /**
     * The copy shares the clone's type, TTL and validator objects; only the list holding the
     * validators is new.
     */
    public PropertyKeyImpl(SchemaInternal schema, PropertyKeyImpl clone) {
        super(schema, clone);
        this.dataType = clone.dataType;
        this.ttl = clone.ttl;
        this.cardinality = clone.cardinality;
        this.validators.addAll(clone.validators);
    }

    @Override
    public ValueTypeInternal dataType() {
        return dataType;
    }

    @Override
    public Collection<? extends Validator<?>> validators() {
        // The key's own list, not a copy.
        return validators;
    }

    @Override
    public Optional<Duration> ttl() {
        return ttl;
    }

    @Override
    public Cardinality cardinality() {
        return cardinality;
    }

    @Override
    public RelationType.Category category() {
        return RelationType.Category.PropertyKey;
    }

    @Override
    public Column<?> getVertexColumn() {
        // A new Column on each call, named exactly as the key.
        return new Column<>(name(), dataType, Column.Type.NONE);
    }

    @Override
    public Column<?> getRelationColumn() {
        return new Column<>(ColumnDefinitions.RELATION_PROPERTY_PREFIX + name(), dataType, Column.Type.NONE);
    }

    @Override
    public Column<?> getColumn(Category category) {
        // Property-key categories map to the vertex column, every other category to the prefixed
        // relation column.
        return category.isPropertyKey() ? getVertexColumn() : getRelationColumn();
    }

    /**
     * Checks the value's type, then runs the validators on it. A text value is read in the key's
     * type where that type has valueOf(String) (a vertex id given as text, such as "person:12:3").
     */
    @Override
    public Object convert(Object value) {
        // Null is refused before any parsing, unlike for an implicit key.
        Preconditions.checkArgument(value != null, "Property value for key '%s' must not be null", name());
        value = fromText(value);
        Preconditions.checkArgument(dataType.asClass().isInstance(value),
                "Value [%s] of property key '%s' is not of type %s", value, name(), dataType.name());
        // Validators run in list order and the first failure throws; the raw type lets each take
        // the value whatever its declared parameter.
        for (Validator validator : validators)
            validator.validate(value);
        return value;
    }

    /**
     * A condition's value, or each of a collection of values, must be of the key's type.
     */
    @Override
    public Object convertCondition(Object value) {
        if (value instanceof Collection)
            return ((Collection<?>) value).stream().map(this::convertCondition).collect(Collectors.toList());
        value = fromText(value);
        // Null fails here, and no validator runs on a condition value.
        Preconditions.checkArgument(value != null && dataType.asClass().isInstance(value),
                "Value [%s] of property key '%s' is not of type %s", value, name(), dataType.name());
        return value;
    }

    private Object fromText(Object value) {
        // For a key whose class is Integer, "12" becomes Integer.valueOf("12"), that is 12, and
        // then passes the type check.
        Class<?> type = dataType.asClass();
        // Text keys skip parsing, since a String is already an instance of their class.
        if (value instanceof String && !type.isInstance(value)) {
            try {
                // Only a public valueOf(String) is found. If it is missing or throws, the
                // ReflectiveOperationException is swallowed and the text goes on unchanged.
                return type.getMethod("valueOf", String.class).invoke(null, value);
            } catch (ReflectiveOperationException e) {
                // no text form: the type check refuses it
            }
        }
        return value;
    }

    @Override
    public <V extends Validator<?>> Optional<V> getValidator(Class<V> validatorClass) {
        // The first validator that is an instance of the class, so a subclass instance also
        // matches.
        return validators.stream().filter(validatorClass::isInstance).map(validatorClass::cast).findFirst();
    }

    @Override
    public void remove() {
        // Marked removed before the schema drops it; the schema also strips it from every label
        // and key that holds it.
        setRemoved();
        schema().remove(this);
    }

    @Override
    public PropertyKeyImpl clone() {
        // Built with DETACHED through the cloning constructor, so the copy is not marked new.
        return new PropertyKeyImpl(DETACHED, this);
    }

    @Override
    public String toString() {
        return name();
    }
}
