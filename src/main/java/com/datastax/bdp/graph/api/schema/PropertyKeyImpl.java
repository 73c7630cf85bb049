/*
 * Records a script chain for one property key, with its value type, cardinality, time to live,
 * plane bounds and meta-properties, and applies it to the model schema when create() or add() ends
 * the chain. create() builds a new key with the type required and the other settings passed to the
 * builder only if the chain set them; add() attaches meta-properties to a key that already exists.
 * The describe methods read a stored key back into a create() statement and an optional add()
 * statement, in the same form the setters accept.
 */
package com.datastax.bdp.graph.api.schema;

import com.datastax.bdp.graph.api.model.BasicValueType;
import com.datastax.bdp.graph.api.model.Cardinality;
import com.datastax.bdp.graph.api.model.ValueType;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyContainer;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.validator.BoundsValidator;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import static com.datastax.bdp.graph.api.schema.SchemaImpl.PROPERTY_KEY_PREFIX;
import static com.datastax.bdp.graph.api.schema.SchemaImpl.quote;
import static com.datastax.bdp.graph.api.schema.SchemaImpl.toCommaSeparatedList;

/**
 * Collects a property key's script chain and acts on create() or add().
 */
public class PropertyKeyImpl {
    private final com.datastax.bdp.graph.api.model.Schema schema;
    private final String name;
    /**
     * Set by the type-named methods below, the last one called winning; create() rejects a chain
     * that set none.
     */
    private ValueType type;
    private Cardinality cardinality;
    /**
     * Seconds from ttl(int); null means no time to live was given.
     */
    private Integer ttl;
    private boolean ifNotExists;
    private final List<String> properties = new ArrayList<>();
    /**
     * Holds minX, minY, maxX, maxY in that order, or null for no plane bounds.
     */
    private double[] bounds;

    public PropertyKeyImpl(com.datastax.bdp.graph.api.model.Schema schema, String name) {
        this.schema = schema;
        this.name = name;
    }

    /**
     * One method per BasicValueType constant, named as a script writes the type.
     */
    public void Boolean() { type = BasicValueType.Boolean; }
    public void Smallint() { type = BasicValueType.Smallint; }
    public void Int() { type = BasicValueType.Int; }
    public void Bigint() { type = BasicValueType.Bigint; }
    public void Float() { type = BasicValueType.Float; }
    public void Double() { type = BasicValueType.Double; }
    public void Decimal() { type = BasicValueType.Decimal; }
    public void Varint() { type = BasicValueType.Varint; }
    public void Timestamp() { type = BasicValueType.Timestamp; }
    public void Date() { type = BasicValueType.Date; }
    public void Time() { type = BasicValueType.Time; }
    public void Duration() { type = BasicValueType.Duration; }
    public void Text() { type = BasicValueType.Text; }
    public void Uuid() { type = BasicValueType.Uuid; }
    public void Inet() { type = BasicValueType.Inet; }
    public void Blob() { type = BasicValueType.Blob; }
    public void Point() { type = BasicValueType.Point; }
    public void Linestring() { type = BasicValueType.Linestring; }
    public void Polygon() { type = BasicValueType.Polygon; }

    public void single() {
        cardinality = Cardinality.Single;
    }

    public void multiple() {
        cardinality = Cardinality.Multiple;
    }

    public void ttl(int timeToLiveInSeconds) {
        ttl = timeToLiveInSeconds;
    }

    public void ifNotExists() {
        ifNotExists = true;
    }

    public void properties(String first, String... properties) {
        this.properties.add(first);
        this.properties.addAll(Arrays.asList(properties));
    }

    /**
     * Replaces any bounds set earlier, including a preceding withGeoBounds().
     */
    public void withBounds(double minX, double minY, double maxX, double maxY) {
        bounds = new double[]{minX, minY, maxX, maxY};
    }

    /**
     * Geodetic values: no bounds of the plane.
     */
    public void withGeoBounds() {
        // With the bounds cleared create() calls no bounds() on the builder, and
        // describeCoreDefinition writes withGeoBounds() back for such a geometry key.
        bounds = null;
    }

    public void create() {
        // An existing key with ifNotExists() returns before the type check, so such a chain may
        // omit the type; its meta-properties are then not added either.
        if (ifNotExists && exists())
            return;
        Preconditions.checkArgument(type != null, "Property key '%s' needs a value type", name);
        com.datastax.bdp.graph.api.model.PropertyKey.Builder builder = schema.buildPropertyKey(name, type);
        if (cardinality != null)
            builder.cardinality(cardinality);
        if (ttl != null)
            builder.ttl(java.time.Duration.ofSeconds(ttl));
        // bounds() reaches the builder only after withBounds(); for example withBounds(-180, -90,
        // 180, 90) passes minX -180, minY -90, maxX 180 and maxY 90.
        if (bounds != null)
            builder.bounds(bounds[0], bounds[1], bounds[2], bounds[3]);
        addProperties(builder.add());
    }

    /**
     * Adds the meta-properties to an existing key.
     */
    public void add() {
        // Only the meta-property list is applied here; type, cardinality, ttl and bounds collected
        // in the chain are not used.
        com.datastax.bdp.graph.api.model.PropertyKey propertyKey = schema.propertyKey(name);
        Preconditions.checkArgument(propertyKey != null, "Property key '%s' does not exist", name);
        addProperties(propertyKey);
    }

    private void addProperties(com.datastax.bdp.graph.api.model.PropertyKey propertyKey) {
        // Each name is added through the key as a PropertyKeyContainer, in the order the chain
        // gave.
        properties.forEach(((PropertyKeyContainer) propertyKey)::addPropertyKey);
    }

    public boolean exists() {
        return schema.propertyKey(name) != null;
    }

    public String describe() {
        String metaProperties = describeMetaProperties();
        // describeMetaProperties returns null, not an empty string, for a key without
        // meta-properties, hence the null test before adding the second line.
        return describeCoreDefinition() + (metaProperties == null ? "" : SchemaImpl.NL + metaProperties);
    }

    /**
     * For example schema.propertyKey("name").Text().single().create().
     */
    public String describeCoreDefinition() {
        PropertyKeyInternal propertyKey = existing();
        StringBuilder script = new StringBuilder(PROPERTY_KEY_PREFIX).append(quote(name)).append(").")
                .append(propertyKey.dataType().name()).append("()");
        // Only geometry types write a bounds part, and then exactly one: withBounds with the four
        // values of the key's BoundsValidator if it has one, else withGeoBounds(), so running the
        // script repeats the same choice.
        if (propertyKey.dataType().isGeometry()) {
            Optional<BoundsValidator> bounds = propertyKey.getValidator(BoundsValidator.class);
            script.append(bounds.map(b -> ".withBounds(" + b.minX() + ", " + b.minY() + ", " + b.maxX() + ", " + b.maxY() + ")")
                    .orElse(".withGeoBounds()"));
        }
        // Lower-casing the cardinality name yields single() or multiple(), the setters above.
        script.append('.').append(propertyKey.cardinality().name().toLowerCase()).append("()");
        // A ttl is written in whole seconds, the unit ttl(int) takes; a key without one adds
        // nothing here.
        propertyKey.ttl().map(Duration::getSeconds).ifPresent(s -> script.append(".ttl(").append(s).append(')'));
        return script.append(".create()").toString();
    }

    /**
     * For example schema.propertyKey("name").properties("since").add(); null for a key without
     * meta-properties.
     */
    public String describeMetaProperties() {
        PropertyKeyInternal propertyKey = existing();
        if (propertyKey.propertyKeys().isEmpty())
            return null;
        // The meta-property names are listed in one properties() call and the statement ends with
        // add(), so it runs against the key the create() line made.
        return PROPERTY_KEY_PREFIX + quote(name) + ").properties(" + toCommaSeparatedList(propertyKey.propertyKeys().stream()) + ").add()";
    }

    /**
     * Throws IllegalArgumentException when the key is missing; otherwise the key is used as a
     * PropertyKeyInternal.
     */
    private PropertyKeyInternal existing() {
        PropertyKeyInternal propertyKey = (PropertyKeyInternal) schema.propertyKey(name);
        Preconditions.checkArgument(propertyKey != null, "Property key '%s' does not exist", name);
        return propertyKey;
    }
}
