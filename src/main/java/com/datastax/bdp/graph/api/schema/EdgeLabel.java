package com.datastax.bdp.graph.api.schema;

/**
 * Typestate builder. Each nested EdgeLabel__N class exposes only the calls allowed at that point.
 * Every call forwards to impl and returns the next state. describe() and exists() are queries and
 * appear only at the top level.
 */
public class EdgeLabel {
    /**
     * Reached after single() or multiple(). Cardinality is set once, so neither can be called
     * again, and add() is no longer offered.
     */
    public final class EdgeLabel__2 {

        public  EdgeLabel__5 properties(String first, String... properties) {
            impl.properties(first, properties);
            return getState5();
        }



        public  EdgeLabel__4 ttl(int timeToLiveInSeconds) {
            impl.ttl(timeToLiveInSeconds);
            return getState4();
        }



        public  void create() {
            impl.create();
        }



        public  EdgeLabel__1 ifNotExists() {
            impl.ifNotExists();
            return getState1();
        }



        public  EdgeLabel__5 connection(String outV, String inV) {
            impl.connection(outV, inV);
            return getState5();
        }
        
        /**
         * Each extra inV becomes its own connection from the same outV. For example,
         * connection("a", "b", "c", "d") records a→b, a→c and a→d. With no extras it is one
         * connection.
         */
        @SafeVarargs
        public final  EdgeLabel__5 connection(String outV, String inV, String... inVs) {
            EdgeLabel__5 succ = connection(outV, inV);
            for (String elem : inVs) {
                succ.connection(outV, elem);
            }
            return succ;
        }
    }
    /**
     * Each state object is created on first use and then reused, so every transition to state 2
     * returns the same instance.
     */
    private EdgeLabel__2 state2 = null; private EdgeLabel__2 getState2() {
        if (state2 == null) state2 = new EdgeLabel__2();
        return state2;
    }



    /**
     * Reached after properties(). add() is still offered here. Any connection moves to state 5.
     */
    public final class EdgeLabel__3 {


        public  void add() {
            impl.add();
        }



        public  EdgeLabel__4 ttl(int timeToLiveInSeconds) {
            impl.ttl(timeToLiveInSeconds);
            return getState4();
        }



        public  void create() {
            impl.create();
        }



        public  EdgeLabel__1 ifNotExists() {
            impl.ifNotExists();
            return getState1();
        }



        public  EdgeLabel__5 connection(String outV, String inV) {
            impl.connection(outV, inV);
            return getState5();
        }
        
        @SafeVarargs
        public final  EdgeLabel__5 connection(String outV, String inV, String... inVs) {
            EdgeLabel__5 succ = connection(outV, inV);
            for (String elem : inVs) {
                succ.connection(outV, elem);
            }
            return succ;
        }
    }
    private EdgeLabel__3 state3 = null; private EdgeLabel__3 getState3() {
        if (state3 == null) state3 = new EdgeLabel__3();
        return state3;
    }



    /**
     * Reached after ttl(). Only ifNotExists() and create() remain, so ttl() must come after
     * properties and connections.
     */
    public final class EdgeLabel__4 {


        public  void create() {
            impl.create();
        }



        public  EdgeLabel__1 ifNotExists() {
            impl.ifNotExists();
            return getState1();
        }
    }
    private EdgeLabel__4 state4 = null; private EdgeLabel__4 getState4() {
        if (state4 == null) state4 = new EdgeLabel__4();
        return state4;
    }



    /**
     * Reached after cardinality or properties. Further connections stay in this state.
     */
    public final class EdgeLabel__5 {


        public  EdgeLabel__4 ttl(int timeToLiveInSeconds) {
            impl.ttl(timeToLiveInSeconds);
            return getState4();
        }



        public  void create() {
            impl.create();
        }



        public  EdgeLabel__1 ifNotExists() {
            impl.ifNotExists();
            return getState1();
        }



        public  EdgeLabel__5 connection(String outV, String inV) {
            impl.connection(outV, inV);
            return getState5();
        }
        
        @SafeVarargs
        public final  EdgeLabel__5 connection(String outV, String inV, String... inVs) {
            EdgeLabel__5 succ = connection(outV, inV);
            for (String elem : inVs) {
                succ.connection(outV, elem);
            }
            return succ;
        }
    }
    private EdgeLabel__5 state5 = null; private EdgeLabel__5 getState5() {
        if (state5 == null) state5 = new EdgeLabel__5();
        return state5;
    }



    /**
     * Reached by a top-level connection(). Further connections stay here, so add() is still
     * offered after several connections.
     */
    public final class EdgeLabel__0 {


        public  void add() {
            impl.add();
        }



        public  EdgeLabel__4 ttl(int timeToLiveInSeconds) {
            impl.ttl(timeToLiveInSeconds);
            return getState4();
        }



        public  void create() {
            impl.create();
        }



        public  EdgeLabel__1 ifNotExists() {
            impl.ifNotExists();
            return getState1();
        }



        public  EdgeLabel__0 connection(String outV, String inV) {
            impl.connection(outV, inV);
            return getState0();
        }
        
        @SafeVarargs
        public final  EdgeLabel__0 connection(String outV, String inV, String... inVs) {
            EdgeLabel__0 succ = connection(outV, inV);
            for (String elem : inVs) {
                succ.connection(outV, elem);
            }
            return succ;
        }
    }
    private EdgeLabel__0 state0 = null; private EdgeLabel__0 getState0() {
        if (state0 == null) state0 = new EdgeLabel__0();
        return state0;
    }



    /**
     * Reached after ifNotExists(). It must be the last call before create().
     */
    public final class EdgeLabel__1 {


        public  void create() {
            impl.create();
        }
    }
    private EdgeLabel__1 state1 = null; private EdgeLabel__1 getState1() {
        if (state1 == null) state1 = new EdgeLabel__1();
        return state1;
    }


    /**
     * All states share this one impl, so every call in a chain adds to the same definition.
     */
    private final EdgeLabelImpl impl;
    public EdgeLabel(com.datastax.bdp.graph.api.model.Schema schema, java.lang.String name) {
        impl = new EdgeLabelImpl(schema, name);
    }

    public EdgeLabel(EdgeLabelImpl implementation) {
        impl = implementation;
    }


    public  EdgeLabel__3 properties(String first, String... properties) {
        impl.properties(first, properties);
        return getState3();
    }



    public  EdgeLabel__2 multiple() {
        impl.multiple();
        return getState2();
    }



    public  EdgeLabel__4 ttl(int timeToLiveInSeconds) {
        impl.ttl(timeToLiveInSeconds);
        return getState4();
    }



    public  java.lang.String describe() {
        return impl.describe();
    }



    public  boolean exists() {
        return impl.exists();
    }



    public  void create() {
        impl.create();
    }



    public  EdgeLabel__1 ifNotExists() {
        impl.ifNotExists();
        return getState1();
    }



    public  EdgeLabel__0 connection(String outV, String inV) {
        impl.connection(outV, inV);
        return getState0();
    }
    
    @SafeVarargs
    public final  EdgeLabel__0 connection(String outV, String inV, String... inVs) {
        EdgeLabel__0 succ = connection(outV, inV);
        for (String elem : inVs) {
            succ.connection(outV, elem);
        }
        return succ;
    }



    public  EdgeLabel__2 single() {
        impl.single();
        return getState2();
    }

}
