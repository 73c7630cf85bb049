/*
 * Wraps one PropertyKeyImpl and exposes a fluent chain for defining a property key. A value-type
 * call such as Int() or Text() records the type and returns TypeStep, from which cardinality,
 * properties, ttl and ifNotExists narrow the chain until create(). The geometric types pass
 * through BoundsStep, which must set bounds before reaching TypeStep. Calling properties() before
 * any type leads to PropertiesStep, whose only call is add(). Every step object is an inner
 * instance working on the same impl, so all calls in a chain record into one PropertyKeyImpl.
 */
package com.datastax.bdp.graph.api.schema;

public class PropertyKey {
    /**
     * Reached from TypeStep.single() or multiple(); it offers no further cardinality or type
     * calls.
     */
    public final class CardinalityStep {


        public  void create() {
            impl.create();
        }



        public  TtlStep ttl(int timeToLiveInSeconds) {
            impl.ttl(timeToLiveInSeconds);
            return getTtlStep();
        }



        public  IfNotExistsStep ifNotExists() {
            impl.ifNotExists();
            return getIfNotExistsStep();
        }



        /**
         * Leads to TypedPropertiesStep, which has no add(), so a typed key carrying properties
         * still ends with create().
         */
        public  TypedPropertiesStep properties(String first, String... properties) {
            impl.properties(first, properties);
            return getTypedPropertiesStep();
        }
    }
    private CardinalityStep cardinalityStep = null; private CardinalityStep getCardinalityStep() {
        if (cardinalityStep == null) cardinalityStep = new CardinalityStep();
        return cardinalityStep;
    }



    /**
     * Reached after a non-geometric type method or after bounds are set; it offers no type method,
     * so a key gets exactly one type per chain.
     */
    public final class TypeStep {


        public  void create() {
            impl.create();
        }



        public  CardinalityStep multiple() {
            impl.multiple();
            return getCardinalityStep();
        }



        public  TtlStep ttl(int timeToLiveInSeconds) {
            impl.ttl(timeToLiveInSeconds);
            return getTtlStep();
        }



        public  IfNotExistsStep ifNotExists() {
            impl.ifNotExists();
            return getIfNotExistsStep();
        }



        public  CardinalityStep single() {
            impl.single();
            return getCardinalityStep();
        }



        public  TypedPropertiesStep properties(String first, String... properties) {
            impl.properties(first, properties);
            return getTypedPropertiesStep();
        }
    }
    private TypeStep typeStep = null; private TypeStep getTypeStep() {
        if (typeStep == null) typeStep = new TypeStep();
        return typeStep;
    }



    /**
     * Reached only through the top-level properties() call, before any type; add() is its sole
     * call, so this branch never reaches create().
     */
    public final class PropertiesStep {


        public  void add() {
            impl.add();
        }
    }
    private PropertiesStep propertiesStep = null; private PropertiesStep getPropertiesStep() {
        if (propertiesStep == null) propertiesStep = new PropertiesStep();
        return propertiesStep;
    }



    /**
     * Only create() and ifNotExists() remain after ttl, so type, cardinality and properties must
     * be set first.
     */
    public final class TtlStep {


        public  void create() {
            impl.create();
        }



        public  IfNotExistsStep ifNotExists() {
            impl.ifNotExists();
            return getIfNotExistsStep();
        }
    }
    private TtlStep ttlStep = null; private TtlStep getTtlStep() {
        if (ttlStep == null) ttlStep = new TtlStep();
        return ttlStep;
    }



    /**
     * Offers no create(); a Point, Linestring or Polygon key must choose withBounds() or
     * withGeoBounds() before continuing.
     */
    public final class BoundsStep {


        /**
         * The four coordinates go to impl unchanged in the order minX, minY, maxX, maxY, for
         * example withBounds(-10, -10, 10, 10) for a square of side 20 centred on the origin.
         */
        public  TypeStep withBounds(double minX, double minY, double maxX, double maxY) {
            impl.withBounds(minX, minY, maxX, maxY);
            return getTypeStep();
        }



        public  TypeStep withGeoBounds() {
            impl.withGeoBounds();
            return getTypeStep();
        }
    }
    private BoundsStep boundsStep = null; private BoundsStep getBoundsStep() {
        if (boundsStep == null) boundsStep = new BoundsStep();
        return boundsStep;
    }



    /**
     * Only create() remains once ifNotExists() has been called.
     */
    public final class IfNotExistsStep {


        public  void create() {
            impl.create();
        }
    }
    private IfNotExistsStep ifNotExistsStep = null; private IfNotExistsStep getIfNotExistsStep() {
        if (ifNotExistsStep == null) ifNotExistsStep = new IfNotExistsStep();
        return ifNotExistsStep;
    }



    /**
     * Reached when properties() follows a type or cardinality; it keeps ttl() and ifNotExists()
     * but has no add().
     */
    public final class TypedPropertiesStep {


        public  void create() {
            impl.create();
        }



        public  TtlStep ttl(int timeToLiveInSeconds) {
            impl.ttl(timeToLiveInSeconds);
            return getTtlStep();
        }



        public  IfNotExistsStep ifNotExists() {
            impl.ifNotExists();
            return getIfNotExistsStep();
        }
    }
    private TypedPropertiesStep typedPropertiesStep = null; private TypedPropertiesStep getTypedPropertiesStep() {
        if (typedPropertiesStep == null) typedPropertiesStep = new TypedPropertiesStep();
        return typedPropertiesStep;
    }


    /**
     * The one implementation object shared by every step; each transition records on it and
     * returns a cached step bound to it.
     */
    private final PropertyKeyImpl impl;
    public PropertyKey(com.datastax.bdp.graph.api.model.Schema schema, java.lang.String name) {
        // Builds a fresh implementation for the given schema and key name.
        impl = new PropertyKeyImpl(schema, name);
    }

    public PropertyKey(PropertyKeyImpl implementation) {
        // Wraps an existing implementation, so further chain calls add to its current state.
        impl = implementation;
    }


    public  TypeStep Decimal() {
        impl.Decimal();
        return getTypeStep();
    }



    public  TypeStep Float() {
        impl.Float();
        return getTypeStep();
    }



    public  TypeStep Int() {
        impl.Int();
        return getTypeStep();
    }



    /**
     * exists() and describe() return impl's answer directly and move to no step.
     */
    public  boolean exists() {
        return impl.exists();
    }



    public  TypeStep Smallint() {
        impl.Smallint();
        return getTypeStep();
    }



    public  TypeStep Timestamp() {
        impl.Timestamp();
        return getTypeStep();
    }



    public  TypeStep Date() {
        impl.Date();
        return getTypeStep();
    }



    public  TypeStep Boolean() {
        impl.Boolean();
        return getTypeStep();
    }



    public  TypeStep Duration() {
        impl.Duration();
        return getTypeStep();
    }



    /**
     * Linestring(), Polygon() and Point() lead to BoundsStep rather than TypeStep.
     */
    public  BoundsStep Linestring() {
        impl.Linestring();
        return getBoundsStep();
    }



    public  TypeStep Blob() {
        impl.Blob();
        return getTypeStep();
    }



    public  java.lang.String describe() {
        return impl.describe();
    }



    public  TypeStep Double() {
        impl.Double();
        return getTypeStep();
    }



    public  TypeStep Text() {
        impl.Text();
        return getTypeStep();
    }



    public  TypeStep Inet() {
        impl.Inet();
        return getTypeStep();
    }



    public  TypeStep Time() {
        impl.Time();
        return getTypeStep();
    }



    public  TypeStep Varint() {
        impl.Varint();
        return getTypeStep();
    }



    public  TypeStep Uuid() {
        impl.Uuid();
        return getTypeStep();
    }



    /**
     * Without a preceding type this branch leads to PropertiesStep, which ends with add() rather
     * than create().
     */
    public  PropertiesStep properties(String first, String... properties) {
        impl.properties(first, properties);
        return getPropertiesStep();
    }



    public  BoundsStep Polygon() {
        // Like Point() and Linestring(), this leaves the chain at BoundsStep until bounds are
        // given.
        impl.Polygon();
        return getBoundsStep();
    }



    public  BoundsStep Point() {
        impl.Point();
        return getBoundsStep();
    }



    public  TypeStep Bigint() {
        impl.Bigint();
        return getTypeStep();
    }

}
