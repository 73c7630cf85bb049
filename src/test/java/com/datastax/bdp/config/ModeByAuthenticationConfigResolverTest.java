/*
 * Checks how ModeByAuthenticationConfigResolver turns the mode_by_authentication settings of a
 * dse.yaml into a ModeByAuthenticationConfig. The settings helper writes a yaml file with just
 * this one setting under target and loads it through DseConfig, so each test parses real yaml.
 */
package com.datastax.bdp.config;

import com.datastax.bdp.cassandra.auth.DseRoleManager.RoleManagement;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.cassandra.exceptions.ConfigurationException;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class ModeByAuthenticationConfigResolverTest
{
    private static final String NAME = "role_management_options.mode_by_authentication";
    private static final ModeByAuthenticationConfig DEFAULT = ModeByAuthenticationConfig.of(RoleManagement.INTERNAL, null, null);

    private static ModeByAuthenticationOptions settings(String modes) throws Exception
    {
        File file = new File("target/dse-" + System.nanoTime() + ".yaml");
        // modes is written in yaml flow-map form, such as {internal: internal, ldap: ldap}.
        Files.write(file.toPath(), ("role_management_options:\n  mode_by_authentication: " + modes + "\n").getBytes(StandardCharsets.UTF_8));
        return DseConfig.load(file.toURI().toString()).role_management_options.mode_by_authentication;
    }

    @Test
    public void resolvesTheModesOfTheSettings() throws Exception
    {
        // Only the internal and ldap modes are set, so the third stays null.
        assertEquals(ModeByAuthenticationConfig.of(RoleManagement.INTERNAL, RoleManagement.LDAP, null),
                     new ModeByAuthenticationConfigResolver(NAME, DEFAULT).usedDuringInitialization()
                                                                          .withRawParam(settings("{internal: internal, ldap: ldap}")).get());
    }

    @Test
    public void unknownModeIsRefused() throws Exception
    {
        // Loading the yaml accepts the unknown mode; only the resolver refuses it.
        ModeByAuthenticationOptions bogus = settings("{ldap: bogus}");
        try
        {
            // usedDuringInitialization makes the resolver throw on the bad value rather than fall
            // back to DEFAULT.
            new ModeByAuthenticationConfigResolver(NAME, DEFAULT).usedDuringInitialization().withRawParam(bogus).get();
            fail("bogus mode accepted");
        }
        catch (ConfigurationException e)
        {
            // The message names the setting, the key in error and the values that are allowed.
            assertEquals(NAME + ": mode_by_authentication.ldap: Invalid value 'bogus', expected one of [INTERNAL, LDAP]", e.getMessage());
        }
        // a setting that the start does not need falls back to its default
        assertEquals(DEFAULT, new ModeByAuthenticationConfigResolver(NAME, DEFAULT).withRawParam(bogus).get());
    }
}
