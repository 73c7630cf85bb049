package com.datastax.bdp.graph.api.schema;

/**
 * Typestate builder. A value type must be chosen first, because create() is not on the top level.
 * Each state forwards to impl and returns the next allowed state.
 */
public class PropertyKey {
    /**
     * Reached after single() or multiple(). Cardinality cannot be set twice.
     */
    public final class PropertyKey__4 {


        public  void create() {
            impl.create();
        }



        public  PropertyKey__6 ttl(int timeToLiveInSeconds) {
            impl.ttl(timeToLiveInSeconds);
            return getState6();
        }



        public  PropertyKey__3 ifNotExists() {
            impl.ifNotExists();
            return getState3();
        }



        public  PropertyKey__5 properties(String first, String... properties) {
            impl.properties(first, properties);
            return getState5();
        }
    }
    /**
     * State objects are created on first use and then reused for this key.
     */
    private PropertyKey__4 state4 = null; private PropertyKey__4 getState4() {
        if (state4 == null) state4 = new PropertyKey__4();
        return state4;
    }



    /**
     * Reached once a non-geometric type is chosen, or once bounds are set for a geometric one.
     */
    public final class PropertyKey__0 {


        public  void create() {
            impl.create();
        }



        public  PropertyKey__4 multiple() {
            impl.multiple();
            return getState4();
        }



        public  PropertyKey__6 ttl(int timeToLiveInSeconds) {
            impl.ttl(timeToLiveInSeconds);
            return getState6();
        }



        public  PropertyKey__3 ifNotExists() {
            impl.ifNotExists();
            return getState3();
        }



        public  PropertyKey__4 single() {
            impl.single();
            return getState4();
        }



        public  PropertyKey__5 properties(String first, String... properties) {
            impl.properties(first, properties);
            return getState5();
        }
    }
    private PropertyKey__0 state0 = null; private PropertyKey__0 getState0() {
        if (state0 == null) state0 = new PropertyKey__0();
        return state0;
    }



    /**
     * Reached by a top-level properties(). The only call left is add().
     */
    public final class PropertyKey__2 {


        public  void add() {
            impl.add();
        }
    }
    private PropertyKey__2 state2 = null; private PropertyKey__2 getState2() {
        if (state2 == null) state2 = new PropertyKey__2();
        return state2;
    }



    /**
     * Reached after ttl(). Only ifNotExists() and create() remain.
     */
    public final class PropertyKey__6 {


        public  void create() {
            impl.create();
        }



        public  PropertyKey__3 ifNotExists() {
            impl.ifNotExists();
            return getState3();
        }
    }
    private PropertyKey__6 state6 = null; private PropertyKey__6 getState6() {
        if (state6 == null) state6 = new PropertyKey__6();
        return state6;
    }



    /**
     * Geometric types must pick bounds before anything else. For example:
     * Point().withGeoBounds().single().create().
     */
    public final class PropertyKey__1 {


        /**
         * The four values are forwarded unchanged in the order minX, minY, maxX, maxY.
         */
        public  PropertyKey__0 withBounds(double minX, double minY, double maxX, double maxY) {
            impl.withBounds(minX, minY, maxX, maxY);
            return getState0();
        }



        public  PropertyKey__0 withGeoBounds() {
            impl.withGeoBounds();
            return getState0();
        }
    }
    private PropertyKey__1 state1 = null; private PropertyKey__1 getState1() {
        if (state1 == null) state1 = new PropertyKey__1();
        return state1;
    }



    /**
     * Reached after ifNotExists(). The only call left is create().
     */
    public final class PropertyKey__3 {


        public  void create() {
            impl.create();
        }
    }
    private PropertyKey__3 state3 = null; private PropertyKey__3 getState3() {
        if (state3 == null) state3 = new PropertyKey__3();
        return state3;
    }



    /**
     * Reached after properties() on a typed key. ttl() and ifNotExists() may still follow.
     */
    public final class PropertyKey__5 {


        public  void create() {
            impl.create();
        }



        public  PropertyKey__6 ttl(int timeToLiveInSeconds) {
            impl.ttl(timeToLiveInSeconds);
            return getState6();
        }



        public  PropertyKey__3 ifNotExists() {
            impl.ifNotExists();
            return getState3();
        }
    }
    private PropertyKey__5 state5 = null; private PropertyKey__5 getState5() {
        if (state5 == null) state5 = new PropertyKey__5();
        return state5;
    }


    /**
     * Shared by all states, so every call in a chain adds to the same key definition.
     */
    private final PropertyKeyImpl impl;
    public PropertyKey(com.datastax.bdp.graph.api.model.Schema schema, java.lang.String name) {
        impl = new PropertyKeyImpl(schema, name);
    }

    public PropertyKey(PropertyKeyImpl implementation) {
        impl = implementation;
    }


    public  PropertyKey__0 Decimal() {
        impl.Decimal();
        return getState0();
    }



    public  PropertyKey__0 Float() {
        impl.Float();
        return getState0();
    }



    public  PropertyKey__0 Int() {
        impl.Int();
        return getState0();
    }



    public  boolean exists() {
        return impl.exists();
    }



    public  PropertyKey__0 Smallint() {
        impl.Smallint();
        return getState0();
    }



    public  PropertyKey__0 Timestamp() {
        impl.Timestamp();
        return getState0();
    }



    public  PropertyKey__0 Date() {
        impl.Date();
        return getState0();
    }



    public  PropertyKey__0 Boolean() {
        impl.Boolean();
        return getState0();
    }



    public  PropertyKey__0 Duration() {
        impl.Duration();
        return getState0();
    }



    /**
     * Linestring(), Polygon() and Point() lead to the bounds state rather than state 0.
     */
    public  PropertyKey__1 Linestring() {
        impl.Linestring();
        return getState1();
    }



    public  PropertyKey__0 Blob() {
        impl.Blob();
        return getState0();
    }



    public  java.lang.String describe() {
        return impl.describe();
    }



    public  PropertyKey__0 Double() {
        impl.Double();
        return getState0();
    }



    public  PropertyKey__0 Text() {
        impl.Text();
        return getState0();
    }



    public  PropertyKey__0 Inet() {
        impl.Inet();
        return getState0();
    }



    public  PropertyKey__0 Time() {
        impl.Time();
        return getState0();
    }



    public  PropertyKey__0 Varint() {
        impl.Varint();
        return getState0();
    }



    public  PropertyKey__0 Uuid() {
        impl.Uuid();
        return getState0();
    }



    public  PropertyKey__2 properties(String first, String... properties) {
        impl.properties(first, properties);
        return getState2();
    }



    public  PropertyKey__1 Polygon() {
        impl.Polygon();
        return getState1();
    }



    public  PropertyKey__1 Point() {
        impl.Point();
        return getState1();
    }



    public  PropertyKey__0 Bigint() {
        impl.Bigint();
        return getState0();
    }

}
