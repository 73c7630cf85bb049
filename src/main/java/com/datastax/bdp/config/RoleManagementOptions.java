/*
 * Holds the role management mode, a stats flag and per-authentication modes, the last created up
 * front.
 */
package com.datastax.bdp.config;

/**
 * Role Management Options
 */
public class RoleManagementOptions
{
    public String mode;
    public boolean stats;
    public ModeByAuthenticationOptions mode_by_authentication = new ModeByAuthenticationOptions();
}
