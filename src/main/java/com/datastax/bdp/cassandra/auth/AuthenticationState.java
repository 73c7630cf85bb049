/*
 * Mutable, non-thread-safe holder filled in step by step while a subject authenticates: the
 * selected and actual authentication schemes, a legacy flag, the client address and whether
 * permissions have been checked. One rule links two fields: changing the actual scheme to a
 * different value clears the permissions-checked flag, so permissions must be checked again, while
 * setting the same scheme keeps it.
 */
package com.datastax.bdp.cassandra.auth;

import java.net.InetAddress;
import java.util.Objects;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * JavaBean for holding info about an authenticated subject.
 *
 * This class is meant to be constructed incrementally. It is not intended to be immutable.
 */
@NotThreadSafe
class AuthenticationState
{
    private AuthenticationScheme selectedScheme;
    private AuthenticationScheme actualScheme;
    private boolean legacy = false;
    private InetAddress clientAddress;
    private boolean permissionsChecked;

    public AuthenticationScheme getSelectedScheme()
    {
        return selectedScheme;
    }

    public void setSelectedScheme(AuthenticationScheme selectedScheme)
    {
        this.selectedScheme = selectedScheme;
    }

    public AuthenticationScheme getActualScheme()
    {
        return actualScheme;
    }

    public void setActualScheme(AuthenticationScheme actualScheme)
    {
        // Objects.equals treats two nulls as equal, so setting null over null keeps the flag,
        // whereas going from null to any scheme clears it.
        if (!Objects.equals(this.actualScheme, actualScheme))
        {
            // We should re-check permissions
            this.permissionsChecked = false;
        }
        this.actualScheme = actualScheme;
    }

    public boolean isLegacy()
    {
        return legacy;
    }

    public void setLegacy(boolean legacy)
    {
        this.legacy = legacy;
    }

    public InetAddress getClientAddress()
    {
        return clientAddress;
    }

    public void setClientAddress(InetAddress clientAddress)
    {
        this.clientAddress = clientAddress;
    }

    public boolean isPermissionsChecked()
    {
        return permissionsChecked;
    }

    public void setPermissionsChecked(boolean permissionsChecked)
    {
        this.permissionsChecked = permissionsChecked;
    }
}
