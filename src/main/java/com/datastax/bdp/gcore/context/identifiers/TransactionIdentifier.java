/*
 * Names a transaction by a UUID plus a non-blank group name, with a shared NO_TRANSACTION marker
 * whose fields are both null. Equality and hashing use only the UUID, so two identifiers with the
 * same UUID but different groups are equal. The generate factories take the UUID from a
 * TimeProvider and default the group to "default".
 */
package com.datastax.bdp.gcore.context.identifiers;

import com.datastax.bdp.gcore.time.TimeProvider;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;

import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Identifies a transaction uniquely
 */
public class TransactionIdentifier implements ContextIdentifier
{

    /**
     * Built by the private constructor, so it is the only instance with null fields; the public
     * constructors reject a blank group or a null UUID with IllegalArgumentException.
     */
    public static final TransactionIdentifier NO_TRANSACTION = new TransactionIdentifier();
    public static final String DEFAULT_GROUPNAME = "default";

    private final String groupName;
    private final UUID txUUID;

    private TransactionIdentifier()
    {
        groupName = null;
        txUUID = null;
    }

    public TransactionIdentifier(UUID txUUID)
    {
        this(DEFAULT_GROUPNAME, txUUID);
    }

    public TransactionIdentifier(String groupName, UUID txUUID)
    {
        Preconditions.checkArgument(StringUtils.isNotBlank(groupName));
        Preconditions.checkArgument(txUUID != null);

        this.groupName = groupName;
        this.txUUID = txUUID;
    }

    public String getGroupName()
    {
        return groupName;
    }

    public UUID getTxUUID()
    {
        return txUUID;
    }

    @Override
    public String toString()
    {
        // Only NO_TRANSACTION reaches this branch; any other identifier prints as its UUID
        // followed by the group in parentheses, such as "...(default)".
        if (txUUID == null)
            return "No transaction";

        return txUUID + "(" + groupName + ")";
    }

    @Override
    public int hashCode()
    {
        // NO_TRANSACTION has no UUID
        return Objects.hashCode(txUUID);
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other)
            return true;

        if (other == null || !getClass().isInstance(other))
            return false;

        // Objects.equals lets NO_TRANSACTION equal only an identifier whose UUID is also null.
        return Objects.equals(txUUID, ((TransactionIdentifier) other).txUUID);
    }

    public static TransactionIdentifier generate(TimeProvider timeProvider)
    {
        return generate(DEFAULT_GROUPNAME, timeProvider);
    }

    public static TransactionIdentifier generate(String groupName, TimeProvider timeProvider)
    {
        return new TransactionIdentifier(groupName, timeProvider.uuid());
    }


}
