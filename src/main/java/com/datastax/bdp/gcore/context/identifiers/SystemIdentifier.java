/*
 * Identifies the system by a random UUID chosen at construction. That UUID alone drives toString,
 * hashCode and equals, so two instances are equal only when they hold the same UUID, for example
 * after setHostId copies one onto the other.
 */
package com.datastax.bdp.gcore.context.identifiers;

import com.datastax.dse.byos.shade.com.google.inject.Inject;

import java.util.UUID;

/**
 * Serves as an identifier in context when there is no more specific identifier(such as for the system)
 */
public class SystemIdentifier implements ContextIdentifier
{

    private UUID hostId;

    @Inject
    public SystemIdentifier()
    {
        this.hostId = UUID.randomUUID();
    }

    @Override
    public String toString()
    {
        return hostId.toString();
    }

    @Override
    public int hashCode()
    {
        return hostId.hashCode();
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other)
            return true;

        if (other == null || !getClass().isInstance(other))
            return false;

        SystemIdentifier oth = (SystemIdentifier) other;

        return hostId.equals(oth.hostId);
    }

    public UUID getHostId()
    {
        return hostId;
    }

    /**
     * Replacing the UUID changes hashCode, so an instance already stored as a hash key must not be
     * changed.
     */
    public void setHostId(UUID hostId)
    {
        this.hostId = hostId;
    }
}
