/*
 * Turns a raw ModeByAuthenticationOptions object into an immutable ModeByAuthenticationConfig.
 * Each of its three string fields goes through its own enum resolver for RoleManagement, and the
 * results are combined with ModeByAuthenticationConfig.of. Any non-null raw value counts as
 * present, and validation passes the converted pair through unchanged. A raw value of the wrong
 * class raises AssertionError, while a failure in any of the three field resolvers is logged and
 * returned through fail with the exception message.
 */
package com.datastax.bdp.config;

import com.datastax.bdp.cassandra.auth.DseRoleManager.RoleManagement;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A resolver for the {@link ModeByAuthenticationConfig} objects.
 */
public class ModeByAuthenticationConfigResolver extends ConfigUtil.ParamResolver<ModeByAuthenticationConfig> {
    private static final Logger logger = LoggerFactory.getLogger(ModeByAuthenticationConfigResolver.class);

    /**
     * Each field resolver reads a key under mode_by_authentication and is built with a null
     * default.
     */
    private final ConfigUtil.ParamResolver<RoleManagement> internalAuthResolver =
        new ConfigUtil.EnumParamResolver<>("mode_by_authentication" + ".internal", null, RoleManagement.class)
            .usedDuringInitialization();
    private final ConfigUtil.ParamResolver<RoleManagement> ldapAuthResolver =
        new ConfigUtil.EnumParamResolver<>("mode_by_authentication" + ".ldap", null, RoleManagement.class)
            .usedDuringInitialization();
    private final ConfigUtil.ParamResolver<RoleManagement> kerberosAuthResolver =
        new ConfigUtil.EnumParamResolver<>("mode_by_authentication" + ".kerberos", null, RoleManagement.class)
            .usedDuringInitialization();

    public ModeByAuthenticationConfigResolver(String name, ModeByAuthenticationConfig defaultValue) {
        super(name, defaultValue);
    }

    @Override
    protected boolean isNotEmpty(Object rawParam) {
        // Only null is treated as empty, so an options object whose three fields are all null
        // still reaches convert.
        return rawParam != null;
    }

    @Override
    protected Pair<ModeByAuthenticationConfig, Boolean> validateOrGetDefault(
        Pair<ModeByAuthenticationConfig, Boolean> value) {
        // No extra checks are made here.
        return value;
    }

    @Override
    protected Pair<ModeByAuthenticationConfig, Boolean> convert(Object rawValue) {
        ModeByAuthenticationOptions options;
        try {
            // The cast is the only type check, so anything other than ModeByAuthenticationOptions
            // ends as an AssertionError naming the actual class.
            options = (ModeByAuthenticationOptions) rawValue;
        } catch (ClassCastException e) {
            throw new AssertionError(
                String.format("Invalid object: %s while we expected ModeByAuthenticationOptions", rawValue.getClass()));
        }
        try {
            // The three fields resolve in order, and an exception from any of them skips the rest,
            // so no partial config is built.
            RoleManagement internal = internalAuthResolver.withRawParam(options.internal).get();
            RoleManagement ldap = ldapAuthResolver.withRawParam(options.ldap).get();
            RoleManagement kerberos = kerberosAuthResolver.withRawParam(options.kerberos).get();
            return Pair.of(ModeByAuthenticationConfig.of(internal, ldap, kerberos), false);
        } catch (Exception e) {
            // The full raw value is logged along with the exception before the failure is
            // returned.
            logger.error("Failed to resolve Mode By Authentication resolver configuration from: " + rawValue, e);
            return fail(e.getMessage());
        }
    }
}
