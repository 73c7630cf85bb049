/*
 * Wraps one EdgeLabelImpl and exposes a fluent chain for defining an edge label. Top-level calls
 * record their settings on impl and return a step object; each step is an inner class working on
 * that same impl, so a whole chain writes into one EdgeLabelImpl. A chain ends with create(), or
 * with add() where a step offers it. Because the step objects and impl are shared, two chains
 * started from one EdgeLabel record into the same definition.
 */
package com.datastax.bdp.graph.api.schema;

/**
 * Typestate builder. Each nested step class exposes only the calls allowed at that point.
 * Every call forwards to impl and returns the next state. describe() and exists() are queries and
 * appear only at the top level.
 */
public class EdgeLabel {
    /**
     * Reached from single() or multiple(); no step reached from here offers another cardinality
     * call.
     */
    public final class CardinalityStep {

        public  DefinitionStep properties(String first, String... properties) {
            impl.properties(first, properties);
            return getDefinitionStep();
        }



        /**
         * The value goes to impl unchanged; after TtlStep only ifNotExists() and create() remain,
         * so properties and connections must be set before ttl.
         */
        public  TtlStep ttl(int timeToLiveInSeconds) {
            impl.ttl(timeToLiveInSeconds);
            return getTtlStep();
        }



        public  void create() {
            impl.create();
        }



        /**
         * Narrows the chain to create() alone, so this call has to come last before create().
         */
        public  IfNotExistsStep ifNotExists() {
            impl.ifNotExists();
            return getIfNotExistsStep();
        }



        public  DefinitionStep connection(String outV, String inV) {
            impl.connection(outV, inV);
            return getDefinitionStep();
        }
        
        @SafeVarargs
        public final  DefinitionStep connection(String outV, String inV, String... inVs) {
            // Pairs outV with inV and then with each element of inVs: connection("a", "b", "c",
            // "d") makes three impl.connection calls, recording a to b, a to c and a to d, and
            // returns the DefinitionStep.
            DefinitionStep succ = connection(outV, inV);
            for (String elem : inVs) {
                succ.connection(outV, elem);
            }
            return succ;
        }
    }
    /**
     * Each state object is created on first use and then reused, so every transition to
     * CardinalityStep returns the same instance.
     */
    private CardinalityStep cardinalityStep = null; private CardinalityStep getCardinalityStep() {
        if (cardinalityStep == null) cardinalityStep = new CardinalityStep();
        return cardinalityStep;
    }



    /**
     * Reached after properties(). add() is still offered here. Any connection moves to DefinitionStep.
     */
    public final class PropertiesStep {


        public  void add() {
            impl.add();
        }



        public  TtlStep ttl(int timeToLiveInSeconds) {
            impl.ttl(timeToLiveInSeconds);
            return getTtlStep();
        }



        public  void create() {
            impl.create();
        }



        public  IfNotExistsStep ifNotExists() {
            impl.ifNotExists();
            return getIfNotExistsStep();
        }



        public  DefinitionStep connection(String outV, String inV) {
            impl.connection(outV, inV);
            return getDefinitionStep();
        }
        
        @SafeVarargs
        public final  DefinitionStep connection(String outV, String inV, String... inVs) {
            DefinitionStep succ = connection(outV, inV);
            for (String elem : inVs) {
                succ.connection(outV, elem);
            }
            return succ;
        }
    }
    private PropertiesStep propertiesStep = null; private PropertiesStep getPropertiesStep() {
        if (propertiesStep == null) propertiesStep = new PropertiesStep();
        return propertiesStep;
    }



    /**
     * Offers only create() and ifNotExists(), so ttl is effectively the last setting in a chain.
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
     * Has no add(), so a chain that combines a connection with properties or a cardinality setting
     * must end with create().
     */
    public final class DefinitionStep {


        public  TtlStep ttl(int timeToLiveInSeconds) {
            impl.ttl(timeToLiveInSeconds);
            return getTtlStep();
        }



        public  void create() {
            impl.create();
        }



        public  IfNotExistsStep ifNotExists() {
            impl.ifNotExists();
            return getIfNotExistsStep();
        }



        /**
         * Returns DefinitionStep itself, so any number of connections can be chained here.
         */
        public  DefinitionStep connection(String outV, String inV) {
            impl.connection(outV, inV);
            return getDefinitionStep();
        }
        
        @SafeVarargs
        public final  DefinitionStep connection(String outV, String inV, String... inVs) {
            DefinitionStep succ = connection(outV, inV);
            for (String elem : inVs) {
                succ.connection(outV, elem);
            }
            return succ;
        }
    }
    private DefinitionStep definitionStep = null; private DefinitionStep getDefinitionStep() {
        if (definitionStep == null) definitionStep = new DefinitionStep();
        return definitionStep;
    }



    /**
     * Reached only by calling connection() first on the top level; its own connection() keeps
     * returning ConnectionStep, so add() stays reachable after several connections.
     */
    public final class ConnectionStep {


        public  void add() {
            impl.add();
        }



        public  TtlStep ttl(int timeToLiveInSeconds) {
            impl.ttl(timeToLiveInSeconds);
            return getTtlStep();
        }



        public  void create() {
            impl.create();
        }



        public  IfNotExistsStep ifNotExists() {
            impl.ifNotExists();
            return getIfNotExistsStep();
        }



        public  ConnectionStep connection(String outV, String inV) {
            impl.connection(outV, inV);
            return getConnectionStep();
        }
        
        @SafeVarargs
        public final  ConnectionStep connection(String outV, String inV, String... inVs) {
            ConnectionStep succ = connection(outV, inV);
            for (String elem : inVs) {
                succ.connection(outV, elem);
            }
            return succ;
        }
    }
    private ConnectionStep connectionStep = null; private ConnectionStep getConnectionStep() {
        if (connectionStep == null) connectionStep = new ConnectionStep();
        return connectionStep;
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
     * The one implementation object that every step writes to; each state transition returns a
     * step bound to this same impl.
     */
    private final EdgeLabelImpl impl;
    public EdgeLabel(com.datastax.bdp.graph.api.model.Schema schema, java.lang.String name) {
        // Builds a fresh implementation for the given schema and label name.
        impl = new EdgeLabelImpl(schema, name);
    }

    public EdgeLabel(EdgeLabelImpl implementation) {
        // Wraps an existing implementation, so its state is kept and further chain calls add to
        // it.
        impl = implementation;
    }


    public  PropertiesStep properties(String first, String... properties) {
        impl.properties(first, properties);
        return getPropertiesStep();
    }



    public  CardinalityStep multiple() {
        impl.multiple();
        return getCardinalityStep();
    }



    public  TtlStep ttl(int timeToLiveInSeconds) {
        impl.ttl(timeToLiveInSeconds);
        return getTtlStep();
    }



    /**
     * describe() and exists() return impl's answer directly and move to no step.
     */
    public  java.lang.String describe() {
        return impl.describe();
    }



    public  boolean exists() {
        return impl.exists();
    }



    public  void create() {
        impl.create();
    }



    public  IfNotExistsStep ifNotExists() {
        impl.ifNotExists();
        return getIfNotExistsStep();
    }



    public  ConnectionStep connection(String outV, String inV) {
        impl.connection(outV, inV);
        return getConnectionStep();
    }
    
    @SafeVarargs
    public final  ConnectionStep connection(String outV, String inV, String... inVs) {
        ConnectionStep succ = connection(outV, inV);
        for (String elem : inVs) {
            succ.connection(outV, elem);
        }
        return succ;
    }



    public  CardinalityStep single() {
        // Like multiple(), this leads to CardinalityStep, so only one cardinality call is possible
        // per chain.
        impl.single();
        return getCardinalityStep();
    }

}
