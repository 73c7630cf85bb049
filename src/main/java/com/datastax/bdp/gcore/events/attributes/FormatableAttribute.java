package com.datastax.bdp.gcore.events.attributes;

/**
 * Attributes whose toString is their readable form.
 */
public interface FormatableAttribute
{
}
