package com.datastax.bdp.config;

import com.datastax.dse.byos.shade.com.google.common.net.HostAndPort;

import java.time.Duration;
import java.util.List;

/**
 * The LDAP servers, how to connect to them, and how users and their groups are searched for.
 */
public class LdapConfig
{
    public enum GroupSearchType
    {
        /**
         * Searches the group entries whose member filter names the member's DN.
         */
        DIRECTORY_SEARCH,
        /**
         * Reads the group DNs from the member's memberOf-like attribute.
         */
        MEMBEROF_SEARCH
    }

    public final ConnectionConfig connectionConfig;
    public final SearchConfig searchConfig;

    public LdapConfig(ConnectionConfig connectionConfig, SearchConfig searchConfig)
    {
        this.connectionConfig = connectionConfig;
        this.searchConfig = searchConfig;
    }

    public LdapConfig withConnectionConfig(ConnectionConfig connectionConfig)
    {
        return new LdapConfig(connectionConfig, searchConfig);
    }

    public static class ConnectionConfig
    {
        /**
         * Tried in this order; the first one that answers serves the connection.
         */
        public final List<HostAndPort> servers;
        /**
         * The DN and password that searches bind with, unless the search is anonymous.
         */
        public final String searchDn;
        public final String searchPassword;

        public ConnectionConfig(List<HostAndPort> servers, String searchDn, String searchPassword)
        {
            this.servers = servers;
            this.searchDn = searchDn;
            this.searchPassword = searchPassword;
        }

        public ConnectionConfig withServers(List<HostAndPort> servers)
        {
            return new ConnectionConfig(servers, searchDn, searchPassword);
        }
    }

    public static class SearchConfig
    {
        public final Iterable<String> userSearchBases;
        /**
         * A MessageFormat pattern; {0} is the escaped user name.
         */
        public final String userSearchFilter;
        public final boolean anonymousSearch;
        public final int maxRetries;
        public final Duration retryInterval;
        public final CachingOptions cachingOptions;
        public final GroupSearchConfig groupSearchConfig;

        public SearchConfig(Iterable<String> userSearchBases, String userSearchFilter, boolean anonymousSearch, int maxRetries,
                            Duration retryInterval, CachingOptions cachingOptions, GroupSearchConfig groupSearchConfig)
        {
            this.userSearchBases = userSearchBases;
            this.userSearchFilter = userSearchFilter;
            this.anonymousSearch = anonymousSearch;
            this.maxRetries = maxRetries;
            this.retryInterval = retryInterval;
            this.cachingOptions = cachingOptions;
            this.groupSearchConfig = groupSearchConfig;
        }
    }

    /**
     * How long found user DNs (and groups) and accepted credentials are kept; zero turns the cache off.
     */
    public static class CachingOptions
    {
        public final Duration searchValidity;
        public final Duration credentialsValidity;

        public CachingOptions(Duration searchValidity, Duration credentialsValidity)
        {
            this.searchValidity = searchValidity;
            this.credentialsValidity = credentialsValidity;
        }
    }

    public static class GroupSearchConfig
    {
        public final GroupSearchType searchType;
        /**
         * The search for all parent groups at once; null walks the groups level by level.
         */
        public final GroupSearchType allParentGroupsSearchType;
        public final Iterable<String> searchBases;
        public final String searchFilter;
        public final String allParentGroupsSearchFilter;
        public final String nameAttribute;
        public final String userMemberOfAttribute;
        public final String allParentGroupsMemberOfAttribute;

        public GroupSearchConfig(GroupSearchType searchType, GroupSearchType allParentGroupsSearchType, Iterable<String> searchBases,
                                 String searchFilter, String allParentGroupsSearchFilter, String nameAttribute,
                                 String userMemberOfAttribute, String allParentGroupsMemberOfAttribute)
        {
            this.searchType = searchType;
            this.allParentGroupsSearchType = allParentGroupsSearchType;
            this.searchBases = searchBases;
            this.searchFilter = searchFilter;
            this.allParentGroupsSearchFilter = allParentGroupsSearchFilter;
            this.nameAttribute = nameAttribute;
            this.userMemberOfAttribute = userMemberOfAttribute;
            this.allParentGroupsMemberOfAttribute = allParentGroupsMemberOfAttribute;
        }
    }
}
