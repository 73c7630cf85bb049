package com.datastax.bdp.gcore.events.attributes;

/**
 * Attributes made of a message, as String.format of a pattern and its arguments.
 */
public class BasicAttribute implements FormatableAttribute
{
    private final String format;
    private final Object[] args;

    public BasicAttribute(String format, Object... args)
    {
        this.format = format;
        this.args = args;
    }

    @Override
    public String toString()
    {
        return String.format(format, args);
    }
}
