package com.datastax.bdp.hadoop.cfs.stress;

/** Factory for instantiating a data generator by its class name. */
public class DataGeneratorFactory {

    private final String generatorClassName;

    public DataGeneratorFactory(String generatorClassName) {
        this.generatorClassName = generatorClassName;
    }

    /**
     * Creates a new {@link DataGenerator} of the specified class having specified seed.
     *
     * @param seed seed value for the new generator
     * @throws DataGeneratorInstantiationException if could not create new instance
     */
    public DataGenerator createGenerator(long seed) throws DataGeneratorInstantiationException {
        try {
            // The name is resolved on every call, so a bad name fails here rather than in the
            // constructor.
            Class<?> generatorClass = Class.forName(generatorClassName);
            if (!DataGenerator.class.isAssignableFrom(generatorClass))
                throw new DataGeneratorInstantiationException("DataGenerator does not implement "
                    + DataGenerator.class.getName() + " interface.");
            // The class needs a public constructor taking one long, and the seed is passed to it
            // unchanged.
            return (DataGenerator) generatorClass.getConstructor(long.class).newInstance(seed);
        } catch (ClassNotFoundException e) {
            throw new DataGeneratorInstantiationException("Data generator class not found: " + generatorClassName);
        } catch (NoSuchMethodException e) {
            throw new DataGeneratorInstantiationException("Data generator class does not have default constructor: " + generatorClassName);
        } catch (Exception e) {
            // Anything else, including an exception thrown by the constructor, is wrapped with the
            // original as cause.
            throw new DataGeneratorInstantiationException("Could not instantiate: " + generatorClassName, e);
        }
    }

}
