package com.datastax.bdp.gcore.events;

/**
 * A kind of state or event that code makes known through a context: its values are of type T and
 * its attributes (that tell apart several of the kind) of type A.
 */
public class StateType<T, A>
{
    private final String name;
    private final String description;
    private final Class<T> valueType;
    private final Class<A> attributesType;

    /**
     * A kind without attributes ({@link NoAttributes}).
     */
    public StateType(String name, String description, Class<T> valueType)
    {
        this(name, description, valueType, null);
    }

    public StateType(String name, String description, Class<T> valueType, Class<A> attributesType)
    {
        this.name = name;
        this.description = description;
        this.valueType = valueType;
        this.attributesType = attributesType;
    }

    @Override
    public String toString()
    {
        return name + " (" + description + ")";
    }
}
