package com.datastax.bdp.gcore.config.definition;

import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;

import java.time.Duration;
import java.time.Instant;

/**
 * A setting: its name (the key in the node's settings file), the type of its value and its default
 * (null when it has none). Options are equal by name, so they serve as map keys.
 */
public class ConfigOption<T>
{
    private final String name;
    private final Class<T> type;
    private final T defaultValue;

    public ConfigOption(String name, Class<T> type)
    {
        this(name, type, null);
    }

    public ConfigOption(String name, Class<T> type, T defaultValue)
    {
        Preconditions.checkArgument(name != null && type != null);
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public String getName()
    {
        return name;
    }

    public T getDefaultValue()
    {
        return defaultValue;
    }

    /**
     * Turns a value as given (by a caller, or as read from yaml: a number, a string) into this
     * option's type; an ISO-8601 string or a number of milliseconds for a Duration.
     */
    public T convert(Object value)
    {
        if (value == null || type.isInstance(value))
            return type.cast(value);
        String text = value.toString();
        try
        {
            if (type == Integer.class)
                return type.cast(Integer.valueOf(text));
            if (type == Long.class)
                return type.cast(Long.valueOf(text));
            if (type == Boolean.class)
                return type.cast(Boolean.valueOf(text));
            if (type == Duration.class)
                return type.cast(value instanceof Number ? Duration.ofMillis(((Number) value).longValue()) : Duration.parse(text));
            if (type == Instant.class)
                return type.cast(Instant.parse(text));
            if (type.isEnum())
                return type.cast(Enum.valueOf(type.asSubclass(Enum.class), text));
        }
        catch (RuntimeException e)
        {
            // falls through to the refusal
        }
        throw new IllegalArgumentException(String.format("Option %s takes a %s, not '%s'", name, type.getSimpleName(), text));
    }

    @Override
    public boolean equals(Object other)
    {
        return other instanceof ConfigOption && name.equals(((ConfigOption<?>) other).name);
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    @Override
    public String toString()
    {
        return name;
    }
}
