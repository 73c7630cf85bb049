package com.datastax.bdp.config;

import java.util.Collections;
import java.util.List;

/**
 * LDAP settings (ldap_options in dse.yaml). Durations are in milliseconds; a zero validity turns that
 * cache off. Searches bind anonymously when search_dn is not set.
 */
public class LdapOptions
{
    /**
     * host:port of each server.
     */
    public List<String> servers = Collections.emptyList();
    public String search_dn;
    public String search_password;
    public List<String> user_search_bases = Collections.emptyList();
    public String user_search_filter = "(uid={0})";
    public String group_search_type = "directory_search";
    public String all_parent_groups_search_type;
    public List<String> group_search_bases = Collections.emptyList();
    public String group_search_filter = "(member={0})";
    public String all_parent_groups_search_filter;
    public String group_name_attribute = "cn";
    public String user_memberof_attribute = "memberof";
    public String all_parent_groups_memberof_attribute;
    public int max_retries = 0;
    public long retry_interval_ms = 10;
    public long search_validity_ms = 0;
    public long credentials_validity_ms = 0;
    public DnsServiceDiscoveryOptions dns_service_discovery = new DnsServiceDiscoveryOptions();

    /**
     * The LDAP servers from the SRV records of fqdn instead of servers.
     */
    public static class DnsServiceDiscoveryOptions
    {
        public String fqdn;
        public long lookup_timeout_ms = 5000;
        public long retention_duration_ms = 0;
        public long polling_interval_ms = 0;
    }
}
