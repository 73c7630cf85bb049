/*
 * Loads the node's YAML settings once, during class initialization, into a static Config and
 * serves them through static getters. A missing file property or an empty document yields a Config
 * whose sections keep their field defaults. The LDAP getters turn the raw ldap_options section
 * into LdapConfig and DnsServiceDiscoveryConfig, converting millisecond counts to Durations. They
 * resolve the group search types strictly, so a bad name stops the start.
 */
package com.datastax.bdp.config;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.datastax.dse.byos.shade.com.google.common.net.HostAndPort;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

/**
 * The node's own settings: the yaml file that -Ddse.config names (conf/dse.yaml for the start command),
 * bound to the snake_case option classes. Without that property every section keeps its default.
 */
public class DseConfig
{
    public static final String CONFIG_PROPERTY = "dse.config";

    /**
     * Runs in the static initializer, so a read failure in load makes the class fail to
     * initialize, and every later use of DseConfig fails as well.
     */
    private static final Config config = load(System.getProperty(CONFIG_PROPERTY));

    /**
     * The file's layout: one public field a section, named as in the file.
     */
    public static class Config
    {
        /**
         * Has no default, unlike most sections; the LDAP getters check it for null.
         */
        public LdapOptions ldap_options;
        public RoleManagementOptions role_management_options = new RoleManagementOptions();
        /**
         * Used when the file omits workloads: an immutable list with the single entry "Cassandra".
         */
        public List<String> workloads = Collections.singletonList("Cassandra");
        public KerberosOptions kerberos_options = new KerberosOptions();
        public SparkApplicationInfoOptions spark_application_info_options = new SparkApplicationInfoOptions();
        public DseFsConfig dsefs_options = new DseFsConfig();
        /** Gremlin Server's own settings (read as a section by GraphYamlConfigurationReader). */
        public Map<String, Object> gremlin_server;
        /** Whether the node runs Gremlin Server (with the gremlin_server settings). */
        public boolean gremlin_server_enabled;
        /** The graph options of the system context, by name (graph.config.ConfigurationDefinitions). */
        public Map<String, Object> graph;
    }

    public static List<String> getWorkloads()
    {
        return config.workloads;
    }

    public static String getKerberosServicePrincipal()
    {
        return config.kerberos_options.service_principal;
    }

    public static boolean isSparkApplicationInfoEnabled()
    {
        return config.spark_application_info_options.enabled;
    }

    public static DseFsConfig getDseFsConfig()
    {
        return config.dsefs_options;
    }

    public static boolean isGremlinServerEnabled()
    {
        return config.gremlin_server_enabled;
    }

    public static Map<String, Object> getGraphOptions()
    {
        // An absent graph section becomes an empty immutable map, so callers need no null check.
        return config.graph == null ? Collections.emptyMap() : config.graph;
    }

    static Config load(String location)
    {
        if (location == null)
            return new Config();
        try (InputStream in = new URL(location).openStream())
        {
            Config loaded = new Yaml(new Constructor(Config.class)).loadAs(in, Config.class);
            // SnakeYAML returns null for an empty document, which is treated like an unset
            // location.
            return loaded == null ? new Config() : loaded;
        }
        catch (IOException e)
        {
            throw new RuntimeException("Could not read " + location, e);
        }
    }

    /**
     * The LDAP settings, or null when the file has no ldap_options.
     */
    public static LdapConfig getLdapConfig()
    {
        LdapOptions options = config.ldap_options;
        if (options == null)
            return null;
        // A blank group_search_type becomes DIRECTORY_SEARCH, while a blank
        // all_parent_groups_search_type stays null. An unknown name in either throws
        // ConfigurationException, because groupSearchType marks both as used during
        // initialization.
        LdapConfig.GroupSearchConfig groupSearchConfig = new LdapConfig.GroupSearchConfig(
            groupSearchType("group_search_type", options.group_search_type, LdapConfig.GroupSearchType.DIRECTORY_SEARCH),
            groupSearchType("all_parent_groups_search_type", options.all_parent_groups_search_type, null),
            options.group_search_bases, options.group_search_filter, options.all_parent_groups_search_filter,
            options.group_name_attribute, options.user_memberof_attribute, options.all_parent_groups_memberof_attribute);
        // The third argument is true exactly when search_dn is absent. Millisecond options become
        // Durations, e.g. retry_interval_ms 500 gives PT0.5S.
        LdapConfig.SearchConfig searchConfig = new LdapConfig.SearchConfig(
            options.user_search_bases, options.user_search_filter, options.search_dn == null, options.max_retries,
            Duration.ofMillis(options.retry_interval_ms),
            new LdapConfig.CachingOptions(Duration.ofMillis(options.search_validity_ms), Duration.ofMillis(options.credentials_validity_ms)),
            groupSearchConfig);
        // Each server string goes through HostAndPort.fromString: "ldap1:636" keeps port 636, and
        // "ldap1" has no port, so the connection provider's default applies. The servers list must
        // be present, because the stream is taken from it directly.
        return new LdapConfig(new LdapConfig.ConnectionConfig(
            options.servers.stream().map(HostAndPort::fromString).collect(Collectors.toList()), options.search_dn, options.search_password),
            searchConfig);
    }

    /**
     * Finding the LDAP servers by DNS SRV, or null when ldap_options.dns_service_discovery names no fqdn.
     */
    public static DnsServiceDiscoveryConfig getLdapDnsServiceDiscoveryConfig()
    {
        // Discovery is on only when the ldap_options section, its dns_service_discovery subsection
        // and that subsection's fqdn are all present.
        if (config.ldap_options == null || config.ldap_options.dns_service_discovery == null
            || config.ldap_options.dns_service_discovery.fqdn == null)
            return null;
        LdapOptions.DnsServiceDiscoveryOptions options = config.ldap_options.dns_service_discovery;
        return new DnsServiceDiscoveryConfig(options.fqdn, Duration.ofMillis(options.lookup_timeout_ms),
                                             Duration.ofMillis(options.retention_duration_ms), Duration.ofMillis(options.polling_interval_ms));
    }

    private static LdapConfig.GroupSearchType groupSearchType(String name, String raw, LdapConfig.GroupSearchType defaultValue)
    {
        // The "ldap_options." prefix makes errors name the setting as written in the file, e.g.
        // "ldap_options.group_search_type: Invalid value ...".
        return new ConfigUtil.EnumParamResolver<>("ldap_options." + name, defaultValue, LdapConfig.GroupSearchType.class)
               .usedDuringInitialization().withRawParam(raw).get();
    }
}
