package org.apache.cassandra.auth.permission;

import org.apache.cassandra.auth.Permission;

/**
 * Stand-in for the core permissions that only the maker's fork of the database names under this
 * class: here each is the database's own {@link Permission} of the same name.
 */
public final class CorePermission
{
    public static final Permission SELECT = Permission.SELECT;

    private CorePermission()
    {
    }
}
