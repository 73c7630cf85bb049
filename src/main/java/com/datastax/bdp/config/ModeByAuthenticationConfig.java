package com.datastax.bdp.config;

import com.datastax.bdp.cassandra.auth.DseRoleManager;
import com.datastax.dse.byos.shade.com.google.common.base.MoreObjects;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

import org.immutables.value.Generated;

@ParametersAreNonnullByDefault
@Generated(from = "AbstractModeByAuthenticationConfig", generator = "Immutables")
@SuppressFBWarnings
@Immutable
public final class ModeByAuthenticationConfig extends AbstractModeByAuthenticationConfig {
    @Nullable
    private final DseRoleManager.RoleManagement internal;
    @Nullable
    private final DseRoleManager.RoleManagement ldap;
    @Nullable
    private final DseRoleManager.RoleManagement kerberos;

    private ModeByAuthenticationConfig(@Nullable DseRoleManager.RoleManagement internal,
            @Nullable DseRoleManager.RoleManagement ldap, @Nullable DseRoleManager.RoleManagement kerberos) {
        this.internal = internal;
        this.ldap = ldap;
        this.kerberos = kerberos;
    }

    @Override
    @Nullable
    public DseRoleManager.RoleManagement internal() {
        return internal;
    }

    @Override
    @Nullable
    public DseRoleManager.RoleManagement ldap() {
        return ldap;
    }

    @Override
    @Nullable
    public DseRoleManager.RoleManagement kerberos() {
        return kerberos;
    }

    public final ModeByAuthenticationConfig withInternal(@Nullable DseRoleManager.RoleManagement value) {
        if (internal == value) {
            return this;
        }
        if (Objects.equals(internal, value)) {
            return this;
        }
        return new ModeByAuthenticationConfig(value, ldap, kerberos);
    }

    public final ModeByAuthenticationConfig withLdap(@Nullable DseRoleManager.RoleManagement value) {
        if (ldap == value) {
            return this;
        }
        if (Objects.equals(ldap, value)) {
            return this;
        }
        return new ModeByAuthenticationConfig(internal, value, kerberos);
    }

    public final ModeByAuthenticationConfig withKerberos(@Nullable DseRoleManager.RoleManagement value) {
        if (kerberos == value) {
            return this;
        }
        if (Objects.equals(kerberos, value)) {
            return this;
        }
        return new ModeByAuthenticationConfig(internal, ldap, value);
    }

    @Override
    public boolean equals(@Nullable Object another) {
        if (this == another) {
            return true;
        }
        return another instanceof ModeByAuthenticationConfig && equalTo((ModeByAuthenticationConfig) another);
    }

    private boolean equalTo(ModeByAuthenticationConfig another) {
        return Objects.equals(internal, another.internal) && Objects.equals(ldap, another.ldap)
                && Objects.equals(kerberos, another.kerberos);
    }

    @Override
    public int hashCode() {
        int h = 5381;
        h += (h << 5) + Objects.hashCode(internal);
        h += (h << 5) + Objects.hashCode(ldap);
        h += (h << 5) + Objects.hashCode(kerberos);
        return h;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper("ModeByAuthenticationConfig").omitNullValues().add("internal", internal)
                .add("ldap", ldap).add("kerberos", kerberos).toString();
    }

    public static ModeByAuthenticationConfig of(@Nullable DseRoleManager.RoleManagement internal,
            @Nullable DseRoleManager.RoleManagement ldap, @Nullable DseRoleManager.RoleManagement kerberos) {
        return new ModeByAuthenticationConfig(internal, ldap, kerberos);
    }

    public static ModeByAuthenticationConfig copyOf(AbstractModeByAuthenticationConfig instance) {
        if (instance instanceof ModeByAuthenticationConfig) {
            return (ModeByAuthenticationConfig) instance;
        }
        return builder().from(instance).build();
    }

    public static Builder builder() {
        return new Builder();
    }

    @Generated(from = "AbstractModeByAuthenticationConfig", generator = "Immutables")
    @NotThreadSafe
    public static final class Builder {
        @Nullable
        private DseRoleManager.RoleManagement internal;
        @Nullable
        private DseRoleManager.RoleManagement ldap;
        @Nullable
        private DseRoleManager.RoleManagement kerberos;

        private Builder() {}

        public final Builder from(AbstractModeByAuthenticationConfig instance) {
            Objects.requireNonNull(instance, "instance");
            DseRoleManager.RoleManagement internalValue = instance.internal();
            if (internalValue != null) {
                internal(internalValue);
            }
            DseRoleManager.RoleManagement ldapValue = instance.ldap();
            if (ldapValue != null) {
                ldap(ldapValue);
            }
            DseRoleManager.RoleManagement kerberosValue = instance.kerberos();
            if (kerberosValue != null) {
                kerberos(kerberosValue);
            }
            return this;
        }

        public final Builder internal(@Nullable DseRoleManager.RoleManagement internal) {
            this.internal = internal;
            return this;
        }

        public final Builder ldap(@Nullable DseRoleManager.RoleManagement ldap) {
            this.ldap = ldap;
            return this;
        }

        public final Builder kerberos(@Nullable DseRoleManager.RoleManagement kerberos) {
            this.kerberos = kerberos;
            return this;
        }

        public ModeByAuthenticationConfig build() {
            return new ModeByAuthenticationConfig(internal, ldap, kerberos);
        }
    }
}
