/*
 * Authenticates users against an LDAP directory by binding as them, and looks up the groups that a
 * user or group belongs to. Authentication first turns the username into a DN with a search run
 * under the configured search identity. It then binds with that DN and the offered password.
 * Resolved DNs and bcrypt-hashed passwords live in two caches that expire after writing, and a
 * zero validity switches either cache off. Group lookups go through a loading cache keyed by name
 * and inheritance flag. Its loader opens a connection and hands off to one of two strategies:
 * searching for groups whose filter names the member's DN, or reading member-of values from the
 * entry itself.
 */
package com.datastax.bdp.cassandra.auth;

import com.datastax.bdp.config.LdapConfig;
import com.datastax.dse.byos.shade.com.google.common.annotations.VisibleForTesting;
import com.datastax.dse.byos.shade.com.google.common.util.concurrent.Uninterruptibles;
import com.datastax.dse.byos.shade.org.mindrot.jbcrypt.BCrypt;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

import org.apache.cassandra.auth.AuthenticatedUser;
import org.apache.cassandra.exceptions.AuthenticationException;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.directory.api.ldap.model.cursor.CursorException;
import org.apache.directory.api.ldap.model.cursor.CursorLdapReferralException;
import org.apache.directory.api.ldap.model.cursor.EntryCursor;
import org.apache.directory.api.ldap.model.entry.Entry;
import org.apache.directory.api.ldap.model.entry.Value;
import org.apache.directory.api.ldap.model.exception.LdapAuthenticationException;
import org.apache.directory.api.ldap.model.exception.LdapException;
import org.apache.directory.api.ldap.model.message.SearchScope;
import org.apache.directory.api.ldap.model.name.Dn;
import org.apache.directory.api.ldap.model.name.Rdn;
import org.apache.directory.ldap.client.api.LdapConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NotThreadSafe
public class LdapManagerImpl implements LdapManager {

  private static final Logger logger = LoggerFactory.getLogger(LdapManagerImpl.class);

  // Cache of user DNs found using a search filter and search base. Entries are removed from the
  // cache at a fixed duration following their insertion. A failed bind with a cached DN
  // triggers a new search.
  private final Cache<String, Dn> searchCache;

  // Cache of credentials, hashed and salted. Entries are removed from the cache at a fixed duration
  // following their insertion.
  private final Cache<String, CachedCredentials> credentialsCache;

  // Cache for groups
  private final LdapLoadingCache<Pair<String, Boolean>, Set<String>> groupsCache;

  /**
   * Cost factor passed to BCrypt.gensalt, so each hash runs 2^10 = 1024 key-expansion rounds. A
   * cache miss pays this once to hash, and a cache hit pays it once to verify.
   */
  private static final int GENSALT_LOG2_ROUNDS = 10;

  /**
   * Credentials-cache value: the bcrypt hash of the password that last bound successfully, plus
   * the user object returned on a later hit, so the plaintext password is never stored.
   */
  private static final class CachedCredentials {

    final String hashedPassword;
    final AuthenticatedUser user;

    CachedCredentials(String hashedPassword, AuthenticatedUser user) {
      this.hashedPassword = hashedPassword;
      this.user = user;
    }
  }

  private final LdapConnectionProvider ldapConnectionProvider;
  /**
   * Supplies the search bases, filters, retry count and interval, and cache validities used
   * throughout.
   */
  private final LdapConfig.SearchConfig searchConfig;

  /**
   * Strategy for direct parents, and also for inherited parents by recursion when allGroupsSearch
   * is null.
   */
  private final GroupSearch groupSearch;
  /**
   * Optional strategy that fetches inherited groups in one pass using the dedicated all-parents
   * filter or attribute. It is null when no all-parents search type is configured.
   */
  private final GroupSearch allGroupsSearch;

  /**
   * DIRECT_PARENTS reads one level. ALL_PARENTS recurses into each newly found group.
   * ALL_PARENTS_OPTIMIZED does a single lookup with the all-parents filter or attribute and never
   * recurses.
   */
  private enum FetchMode {
    DIRECT_PARENTS,
    ALL_PARENTS,
    ALL_PARENTS_OPTIMIZED
  }

  public LdapManagerImpl(
      @Nonnull LdapConnectionProvider ldapConnectionProvider,
      @Nonnull LdapConfig.SearchConfig searchConfig) {

    this.ldapConnectionProvider = ldapConnectionProvider;
    this.searchConfig = searchConfig;

    this.searchCache = initSearchCache();
    this.credentialsCache = initCredentialsCache();
    this.groupsCache = initGroupsCache();

    // An unrecognised type fails construction with AssertionError, so groupSearch is always set
    // once an instance exists.
    switch (searchConfig.groupSearchConfig.searchType) {
      case DIRECTORY_SEARCH:
        groupSearch = new DirectorySearch();
        break;
      case MEMBEROF_SEARCH:
        groupSearch = new MemberOfSearch();
        break;
      default:
        throw new AssertionError("Unknown group search type");
    }

    // Leaving allGroupsSearch null makes fetchUserGroupsInternal fall back to recursive
    // ALL_PARENTS lookups through groupSearch.
    if (searchConfig.groupSearchConfig.allParentGroupsSearchType != null) {
      switch (searchConfig.groupSearchConfig.allParentGroupsSearchType) {
        case DIRECTORY_SEARCH:
          allGroupsSearch = new DirectorySearch();
          break;
        case MEMBEROF_SEARCH:
          allGroupsSearch = new MemberOfSearch();
          break;
        default:
          throw new AssertionError("Unknown all groups search type");
      }
    } else {
      allGroupsSearch = null;
    }
  }

  @Override
  public AuthenticatedUser authenticate(Credentials credentials) throws AuthenticationException {
    logger.trace("Authenticating user {}", credentials);
    // Empty names and passwords are rejected before any LDAP traffic, so an empty password never
    // reaches a bind.
    if (StringUtils.isEmpty(credentials.authenticationUser)
        || StringUtils.isEmpty(credentials.password)) {
      logger.debug("Either the username or password were null or zero length");
      throw new DseAuthenticationException(credentials.authorizationUser, credentials.authenticationUser);
    }

    if (credentialsCache == null) {
      // Caching is disabled
      return doAuthenticationWithRetry(credentials.authenticationUser, credentials.password);
    }

    AuthenticatedUser user;
    final CachedCredentials cachedCredentials =
            credentialsCache.getIfPresent(credentials.authenticationUser);
    // A hit needs both an entry for the username and a bcrypt match. checkpw rehashes the offered
    // password with the salt stored inside the hash, so a different password misses and goes to
    // the server.
    if (cachedCredentials != null && BCrypt.checkpw(credentials.password, cachedCredentials.hashedPassword)) {
      user = cachedCredentials.user;
    }
    else {
      // Credentials not in cache or password mismatch: authenticate against server
      credentialsCache.invalidate(credentials.authenticationUser);
      // The stale entry is already gone at this point. If the server rejects the password,
      // doAuthenticationWithRetry throws and nothing is cached for this user.
      user = doAuthenticationWithRetry(credentials.authenticationUser, credentials.password);
      // Reached only after a successful bind, since a failure throws above. A fresh salt per store
      // means the same password hashed twice gives different strings.
      String hashedPassword = BCrypt.hashpw(credentials.password, BCrypt.gensalt(GENSALT_LOG2_ROUNDS));
      credentialsCache.put(
              credentials.authenticationUser, new CachedCredentials(hashedPassword, user));
    }
    return user;
  }

  /**
   * Makes up to maxRetries + 1 attempts; for example, maxRetries 2 gives attempts 0, 1 and 2.
   * Every AuthenticationException counts as a failed attempt, including a rejected password. Each
   * failure, the last one included, is followed by a retryInterval pause before the first
   * exception is thrown with the later ones suppressed.
   */
  private AuthenticatedUser doAuthenticationWithRetry(String username, String password) {
    AuthenticationException t = null;

    for (int i = 0; i <= searchConfig.maxRetries; i++) {
      try {
        if (i > 0)
          logger.trace(
              "Attempting authentication of {} retry {}/{}",
              username,
              i,
              searchConfig.maxRetries);
        return doAuthentication(username, password);
      } catch (AuthenticationException e) {
        // The first failure is thrown in the end, later ones are attached as suppressed.
        if (t == null) t = e;
        else t.addSuppressed(e);

        // Guava's uninterruptible sleep finishes the full pause even if the thread is interrupted,
        // and re-sets the interrupt flag afterwards.
        Uninterruptibles.sleepUninterruptibly(
            searchConfig.retryInterval.toNanos(), TimeUnit.NANOSECONDS);
      }
    }
    assert t != null;
    throw t;
  }

  /**
   * Resolves the DN from the cache or by searching, then binds. A DN is stored only after a bind
   * with it succeeds. Each failing path invalidates the username, so the next attempt searches
   * again.
   */
  private AuthenticatedUser doAuthentication(String username, String password)
      throws AuthenticationException {

    Dn userDn = (searchCache == null) ? null : searchCache.getIfPresent(username);
    // Stays true only when the DN came from the cache, and decides whether a failed bind earns a
    // second search below.
    boolean userDnInCache = true;
    if (userDn == null) {
      // The user DN is not in the cache: search for it on the server
      logger.trace("Username: {} not found in cache", username);
      userDnInCache = false;

      userDn = fetchUserDn(username);
      if (userDn == null) {
        logger.trace("Could not find user DN for username: {}", username);
        throw new DseAuthenticationException(username);
      }
    }

    // Try to bind with the bind DN we found in the cache or just found on the server
    boolean canBind;
    try {
      canBind = userCanBind(userDn, password);
      if (canBind) {
        logger.trace("Authentication succeeded: username: {}, user DN: {}", username, userDn);
        // A DN taken from the cache is not put again, so its expiry still counts from its original
        // insertion.
        if (!userDnInCache && searchCache != null) {
          // The user DN was not in the cache: store it now that we have successfully authenticated
          searchCache.put(username, userDn);
        }
        return new AuthenticatedUser(username);
      } else {
        logger.trace("Bind failed for username: {}, user DN: {}", username, userDn);

        // A cached DN may be stale, for example after the user entry moved to another branch. A
        // fresh search finds the current DN and one more bind is tried. If the fresh DN equals the
        // cached one, no second bind is made.
        if (userDnInCache) {
          // The user was in the cache: search for the user again on the server and compare new and
          // old DN
          logger.trace("User DN was in cache so looking for new DN");
          Dn newDn = fetchUserDn(username);
          if (newDn == null) {
            logger.trace("Could not find user DN for username: {}", username);
            throw new DseAuthenticationException(username);
          }

          if (!newDn.equals(userDn)) {
            logger.trace(
                "Found new DN: {} for username {} so attempting to bind again. Old DN was: {}",
                newDn,
                username,
                userDn);

            // We found the user DN with a different value from the cache: bind again
            canBind = userCanBind(newDn, password);
            if (canBind) {
              logger.trace(
                  "Authentication succeeded: username: {}, user DN: {}, new DN will be put into cache",
                  username,
                  userDn);
              // searchCache cannot be null here, because userDnInCache is true only when the DN
              // was read from it.
              searchCache.put(username, newDn);
              return new AuthenticatedUser(username);
            }
          }
        }
      }
    } catch (RuntimeException e) {
      // Unexpected runtime failures become a plain AuthenticationException carrying the cause. As
      // on the other failure paths, the cached DN is dropped.
      logger.warn("Unexpected authentication error for username: " + username, e);
      if (searchCache != null) {
        searchCache.invalidate(username);
      }
      AuthenticationException exception = new AuthenticationException(username);
      exception.initCause(e);
      throw exception;
    }

    // Reached when the bind failed and no retry with a newer DN succeeded.
    if (searchCache != null) {
      // User needs to be searched for again on next attempt
      searchCache.invalidate(username);
    }
    logger.trace("Failed to authenticate user {}", username);
    throw new DseAuthenticationException(username);
  }

  /**
   * Binds as the user on a fresh connection that is closed on return. Any LDAP, I/O or runtime
   * error, a wrong password included, is turned into false, so the caller only sees bound or not
   * bound.
   */
  private boolean userCanBind(Dn userDn, String password) {
    try (LdapConnection connection = ldapConnectionProvider.getConnection()) {
      logger.trace("Trying to bind user DN: {} with connection: {}", userDn, connection);
      connection.bind(userDn, password);
      logger.trace("Successfully bound user user DN: {}", userDn);
      return true;
    } catch (LdapException | RuntimeException | IOException e) {
      logger.trace("Failed to bind user DN: " + userDn, e);
      return false;
    }
  }

  /**
   * Passed as the attribute list when a strategy needs nothing specific. Under the LDAP protocol,
   * an empty list asks the server for all user attributes.
   */
  private static final String[] EMPTY_STRING_ARRAY = new String[] {};

  /**
   * Template for the group strategies. getParentGroups finds the starting entry by name, trying
   * user bases before group bases and asking for the attributes the subclass needs. The subclass
   * then fills the accumulator. A name found as neither user nor group gives an empty set, not an
   * error.
   */
  private abstract class GroupSearch {

    /**
     * The base version asks for no particular attributes. MemberOfSearch overrides it because it
     * reads its member-of attribute from the starting entry.
     */
    String[] attributes(FetchMode fetchMode) {
      return EMPTY_STRING_ARRAY;
    };

    abstract void populateParentGroups(
        LdapConnection connection, Entry entry, Set<String> groupsAcc, FetchMode fetchMode)
        throws IOException, LdapException, CursorException;

    Set<String> getParentGroups(LdapConnection connection, String name, FetchMode fetchMode)
        throws LdapException, CursorException, IOException {
      // The accumulator is shared through the whole recursion. It keeps each group name once and
      // doubles as the visited set.
      Set<String> groups = new HashSet<>();

      Optional<Entry> optBaseEntry = getUserOrGroup(connection, name, attributes(fetchMode));
      if (optBaseEntry.isPresent()) {
        populateParentGroups(connection, optBaseEntry.get(), groups, fetchMode);
      }

      logger.trace("Found the following parent groups of {}: {}", name, groups);
      return groups;
    }
  }

  /**
   * Finds groups by searching the group bases with a filter built from the member's DN, so it
   * relies on groups listing their members.
   */
  private class DirectorySearch extends GroupSearch {

    /**
     * Searches every group base and merges the hits in base order. A group found under two bases
     * appears twice in this list, but only once in the name set.
     */
    private List<Entry> getParentGroups(
        LdapConnection connection, Entry baseEntry, boolean useOptimization)
        throws IOException, LdapException, CursorException {
      List<Entry> entries = new LinkedList<>();

      String filterPattern =
          useOptimization
              ? searchConfig.groupSearchConfig.allParentGroupsSearchFilter
              : searchConfig.groupSearchConfig.searchFilter;
      // The member DN is escaped and put in place of {0}; for example, filter (member={0}) with DN
      // cn=a,dc=x becomes (member=cn=a,dc=x).
      String groupSearchFilterStr =
          rfc2254EscapedPattern(filterPattern, baseEntry.getDn().toString());

      logger.trace(
          "Searching for parent groups of {} with base {} and filter {} using connection {}",
          baseEntry.getDn(),
          searchConfig.groupSearchConfig.searchBases,
          groupSearchFilterStr,
          connection);

      // A failing base does not stop the others. Only the last error is kept.
      Exception lastException = null;
      for (String searchBase : searchConfig.groupSearchConfig.searchBases) {
        try (EntryCursor groupCursor =
            connection.search(searchBase, groupSearchFilterStr, SearchScope.SUBTREE); ) {
          while (groupCursor.next()) {
            Entry entry = safeGetEntry(groupCursor);
            // Referrals come back from safeGetEntry as null and are skipped. Entries without the
            // name attribute are skipped too, because populateParentGroups reads that attribute
            // with no null check.
            if (entry != null && entry.containsAttribute(searchConfig.groupSearchConfig.nameAttribute)) {
              logger.trace("Found group {}", entry.getDn());
              entries.add(entry);
            }
          }
        } catch (Exception ex) {
          lastException = ex;
        }
      }

      // Partial results win: if any base returned groups, earlier failures are dropped. Checked
      // types the caller declares are rethrown unchanged, and anything else is wrapped.
      if (entries.isEmpty() && lastException != null) {
        // Throw the last exception we got if we failed to retrieve the entries.
        if (lastException instanceof CursorException)
          throw (CursorException) lastException;
        else if (lastException instanceof LdapException)
          throw (LdapException) lastException;
        else if (lastException instanceof IOException) throw (IOException) lastException;
        else throw new RuntimeException(lastException);
      }

      return entries;
    }

    @Override
    void populateParentGroups(
        LdapConnection connection, Entry baseEntry, Set<String> groupsAcc, FetchMode fetchMode)
        throws IOException, LdapException, CursorException {
      for (Entry entry :
          getParentGroups(connection, baseEntry, fetchMode == FetchMode.ALL_PARENTS_OPTIMIZED)) {
        String groupName = entry.get(searchConfig.groupSearchConfig.nameAttribute).getString();

        // add returns false for a name already seen, which ends cycles. For example, with U in G1,
        // G1 in G2 and G2 in G1: G1 is added and recursed, G2 is added and recursed, then G1 is
        // refused and the recursion stops.
        if (groupsAcc.add(groupName) && fetchMode == FetchMode.ALL_PARENTS) {
          // If we successfully added to the accumulator and we want all the parents,
          // then continue recursively to find the next level.
          populateParentGroups(connection, entry, groupsAcc, fetchMode);
        }
      }
    }
  }

  /**
   * Reads group DNs from a member-of attribute on the entry and takes each group's name straight
   * from its DN. A group entry is fetched only when its own parents are wanted.
   */
  private class MemberOfSearch extends GroupSearch {

    /**
     * Reads one group entry, using its DN as the search base with a match-anything filter, and
     * asks only for the user member-of attribute that the next level needs. I/O errors are
     * rewrapped as LdapException.
     */
    private Optional<Entry> getGroup(LdapConnection connection, Dn groupDn)
            throws LdapException, CursorException {
      logger.trace(
              "Searching for a group with base {} and filter (objectclass=*) using connection {}",
              groupDn,
              connection);

      try (EntryCursor cursor =
                   connection.search(
                           groupDn,
                           "(objectclass=*)",
                           SearchScope.SUBTREE,
                           searchConfig.groupSearchConfig.userMemberOfAttribute)) {
        return (cursor.next()) ? Optional.ofNullable(safeGetEntry(cursor)) : Optional.empty();
      } catch (IOException e) {
        throw new LdapException(e);
      }
    }

    /**
     * Values that are not human-readable, or are null, are skipped. A value that does not parse as
     * a DN throws from the Dn constructor and ends the whole lookup.
     */
    private List<Dn> extractGroupsFromEntry(Entry entry, String memberOfAttribute)
        throws LdapException {
      logger.trace("Extracting attribute {} values from entry {}", memberOfAttribute, entry);
      List<Dn> groups = new LinkedList<>();

      if (entry != null && entry.containsAttribute(memberOfAttribute)) {
        for (Value<?> value : entry.get(memberOfAttribute)) {
          if (value.isHumanReadable() && !value.isNull()) {
            // Parse the attribute value as a group DN.
            Dn dn = new Dn(value.toString());
            logger.trace("Found group {}", dn);
            groups.add(dn);
          }
        }
      }
      return groups;
    }

    @Override
    void populateParentGroups(
        LdapConnection connection, Entry entry, Set<String> groupsAcc, FetchMode fetchMode)
        throws LdapException, CursorException {
      for (Dn dn : extractGroupsFromEntry(entry, memberOfAttribute(fetchMode))) {
        // The name is the value of the first RDN whose type matches nameAttribute, ignoring case,
        // and that is not blank. For example, with nameAttribute cn, cn=admins,ou=groups,dc=x
        // yields admins. A DN with no such RDN is skipped.
        Optional<String> optGroupName =
            dn.getRdns().stream()
                .filter(
                    rdn -> searchConfig.groupSearchConfig.nameAttribute.equalsIgnoreCase(rdn.getType()))
                .map(Rdn::getValue)
                .filter(StringUtils::isNotBlank)
                .findFirst();

        if (optGroupName.isPresent()) {
          String groupName = optGroupName.get();

          // Same seen-set guard as DirectorySearch. Only ALL_PARENTS fetches the group entry to
          // follow its member-of values, and an unreadable group just ends that branch.
          if (groupsAcc.add(groupName) && fetchMode == FetchMode.ALL_PARENTS) {
            Optional<Entry> optGroup = getGroup(connection, dn);
            if (optGroup.isPresent()) populateParentGroups(connection, optGroup.get(), groupsAcc, fetchMode);
          }
        }
      }
    }

    /**
     * Optimized mode reads allParentGroupsMemberOfAttribute from the entry in one pass. The other
     * modes read userMemberOfAttribute.
     */
    private String memberOfAttribute(FetchMode fetchMode) {
      return (fetchMode == FetchMode.ALL_PARENTS_OPTIMIZED)
          ? searchConfig.groupSearchConfig.allParentGroupsMemberOfAttribute
          : searchConfig.groupSearchConfig.userMemberOfAttribute;
    }

    @Override
    String[] attributes(FetchMode fetchMode) {
      // Requesting just this attribute on the starting entry makes sure populateParentGroups finds
      // it on the returned entry.
      return new String[] {memberOfAttribute(fetchMode)};
    }
  }

  /**
   * Performs the following for the given username: - Apply the RFC2254 escaping routine to the
   * given user search filter, with username as the parameter - Retrieve the user entry from the
   * server and return its DN
   *
   * @param username the username
   * @return Dn the user DN
   */
  private Dn fetchUserDn(String username) throws AuthenticationException {
    // The search runs under the configured search identity, or anonymously, not as the user being
    // authenticated.
    try (LdapConnection connection = ldapConnectionProvider.getConnection()) {
      bind(connection);

      // Passing false turns a referral in one base into a miss, so the next base is still tried.
      Optional<Entry> userEntryOpt = getUser(connection, username, false);
      if (userEntryOpt.isPresent()) {
        return userEntryOpt.get().getDn();
      }

    } catch (LdapAuthenticationException e) {
      // A rejected search bind is only logged. It then falls through to the not-found exception
      // below, without the cause attached.
      logger.error("Failed to bind to LDAP connection for searching. Check LDAP search DN and password.", e);
    } catch (CursorException
        | LdapException
        | RuntimeException
        | IOException e) {
      // Other failures are rethrown with the cause attached, and doAuthenticationWithRetry counts
      // them as failed attempts.
      logger.warn("Failed to find entry for username: " + username, e);
      AuthenticationException exception = new DseAuthenticationException(username);
      exception.initCause(e);
      throw exception;
    }

    logger.trace("Did not find entry for username: {}", username);
    throw new DseAuthenticationException(username);
  }

  private static void handleReferralException(CursorLdapReferralException ex) {
    // Stays as the placeholder if reading the referral info itself fails.
    String referralInfo = "<empty>";
    try {
      referralInfo = ex.getReferralInfo();
    } catch (RuntimeException ignored) {
    }
    logger.warn(
        "A search reference to {} was returned but we do not support search references",
        referralInfo);
  }

  /**
   * Turns a referral at the cursor into null, so callers can skip that result and keep reading.
   */
  private static Entry safeGetEntry(EntryCursor cursor) throws CursorException {
    try {
      return cursor.get();
    } catch (CursorLdapReferralException ex) {
      handleReferralException(ex);
      return null;
    }
  }

  /**
   * Returns the names of the parent groups of the given user or group, served from the groups
   * cache.
   *
   * @param name the user or group name
   * @param includeInheritedGroups whether parents of parent groups are included
   */
  @Override
  public Set<String> fetchUserGroups(String name, boolean includeInheritedGroups) {
    logger.trace(
        "Fetching parent groups of {} (include inherited groups: {})",
        name,
        includeInheritedGroups);
    // Direct and inherited lookups are separate keys: ("alice", false) and ("alice", true) are
    // cached and loaded independently.
    return groupsCache.get(Pair.of(name, includeInheritedGroups));
  }

  /**
   * Loader behind groupsCache. It opens and binds its own connection, and every recursive search
   * made by a strategy reuses that connection.
   */
  private Set<String> fetchUserGroupsInternal(String name, boolean includeInheritedGroups) {
    try (LdapConnection connection = ldapConnectionProvider.getConnection()) {
      bind(connection);

      // The optimized strategy serves only inherited lookups. Direct lookups always go through
      // groupSearch.
      if (allGroupsSearch != null && includeInheritedGroups) {
        logger.trace(
            "Fetching parent groups of {} using connection {} and optimized search for all parents",
            name,
            connection);
        // Made unmodifiable because the cache hands the same set instance to every caller that
        // hits the entry.
        return Collections.unmodifiableSet(
            allGroupsSearch.getParentGroups(connection, name, FetchMode.ALL_PARENTS_OPTIMIZED));
      } else {
        logger.trace(
            "Fetching parent groups of {} using connection {} (include inherited groups: {})",
            name,
            connection,
            includeInheritedGroups);
        return Collections.unmodifiableSet(
            groupSearch.getParentGroups(
                connection,
                name,
                includeInheritedGroups ? FetchMode.ALL_PARENTS : FetchMode.DIRECT_PARENTS));
      }
    } catch (Exception e) {
      logger.warn("Failed to fetch parent groups of " + name, e);
      // Checked exceptions are wrapped so they can pass through the cache's loader function.
      // Runtime exceptions pass unchanged.
      throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
    }
  }

  private void bind(LdapConnection connection) throws LdapException {
    // The no-argument bind uses whatever identity the provider configured on the connection.
    if (searchConfig.anonymousSearch) {
      logger.trace("Binding anonymously to connection {} for searching", connection);
      connection.anonymousBind();
    } else {
      logger.trace("Binding to connection {} for searching", connection);
      connection.bind();
    }
  }

  /**
   * Tries the user bases in order and returns the first hit. When none matches, a stored
   * LdapException outranks a stored referral, and the result is empty only if neither occurred.
   * For example, base1 errors and base2 finds nothing: the base1 error is thrown.
   */
  private Optional<Entry> getUser(
      LdapConnection connection, String name, boolean throwIfReferral, String... attributes)
      throws LdapException, CursorException {
    logger.trace(
        "Searching for a user {} with attributes {}, using bases {}",
        name,
        Arrays.toString(attributes),
        searchConfig.userSearchBases);

    CursorLdapReferralException referralException = null;
    LdapException ldapException = null;
    for (String searchBase : searchConfig.userSearchBases) {
      try {
        Optional<Entry> user =
            getUser(connection, searchBase, name, throwIfReferral, attributes);
        if (user.isPresent()) {
          return user;
        }
      } catch (CursorLdapReferralException ex) {
        handleReferralException(ex);
        referralException = updatedException(referralException, ex);
      } catch (LdapException ex) {
        // Temporarily ignore the exception as we're trying multiple search bases as a backup
        // but only throw if we need to.
        logger.debug("Failed to get user {} using search base {} due to: {}",
                name, searchBase, ex.getMessage());
        ldapException = updatedException(ldapException, ex);
      }
    }
    // Did not find user in any of the search bases.
    if (ldapException != null) throw ldapException;
    else if (referralException != null) throw referralException;
    else return Optional.empty();
  }

  /**
   * Looks only at the first search result. With throwIfReferral, a referral there propagates as
   * CursorLdapReferralException. Without it, safeGetEntry logs the referral and this base yields
   * empty. Other cursor and I/O errors become LdapException, so the outer loop records them.
   */
  private Optional<Entry> getUser(
      LdapConnection connection,
      String searchBase,
      String name,
      boolean throwIfReferral,
      String... attributes)
      throws LdapException, CursorLdapReferralException {
    String userSearchFilterStr = rfc2254EscapedPattern(searchConfig.userSearchFilter, name);

    logger.trace(
        "Searching for a user {} with attributes {}, using base {} and filter {}",
        name,
        Arrays.toString(attributes),
        searchBase,
        userSearchFilterStr);

    // Will close the cursor upon exit of the try block.
    try (EntryCursor cursor =
        connection.search(searchBase, userSearchFilterStr, SearchScope.SUBTREE, attributes)) {
      return (cursor.next())
          ? throwIfReferral
              ? Optional.ofNullable(cursor.get())
              : Optional.ofNullable(safeGetEntry(cursor))
          : Optional.empty();
    } catch (CursorLdapReferralException ex) {
      // This clause sits before the broader one, so a referral reaches the per-base loop as itself
      // instead of being rewrapped.
      throw ex;
    } catch (IOException | CursorException e) {
      throw new LdapException(e.getMessage(), e);
    }
  }

  /**
   * Mirrors the multi-base getUser over the group search bases, with the same precedence of errors
   * over referrals over empty.
   */
  private Optional<Entry> getGroup(
          LdapConnection connection, String name, boolean throwIfReferral, String... attributes)
          throws LdapException, CursorException {
    logger.trace(
            "Searching for a group {} with attributes {}, using bases {}",
            name,
            Arrays.toString(attributes),
            searchConfig.groupSearchConfig.searchBases);

    CursorLdapReferralException referralException = null;
    LdapException ldapException = null;
    for (String searchBase : searchConfig.groupSearchConfig.searchBases) {
      try {
        Optional<Entry> group =
                getGroup(connection, searchBase, name, throwIfReferral, attributes);
        if (group.isPresent()) {
          return group;
        }
      } catch (CursorLdapReferralException ex) {
        handleReferralException(ex);
        referralException = updatedException(referralException, ex);
      } catch (LdapException ex) {
        // Temporarily ignore the exception as we're trying multiple search bases as a backup
        // but only throw if we need to.
        logger.debug("Failed to get group {} using search base {} due to: {}",
                     name, searchBase, ex.getMessage());
        ldapException = updatedException(ldapException, ex);
      }
    }
    // Did not find group in any of the search bases.
    if (ldapException != null) throw ldapException;
    else if (referralException != null) throw referralException;
    else return Optional.empty();
  }

  /**
   * The first exception stays primary. Later ones of the same kind ride along as suppressed, so no
   * failure message is lost.
   */
  private <T extends Throwable> T updatedException(T current, T ex) {
    if (current == null) {
      return ex;
    } else {
      current.addSuppressed(ex);
      return current;
    }
  }

  private Optional<Entry> getGroup(
          LdapConnection connection,
          String searchBase,
          String name,
          boolean throwIfReferral,
          String... attributes)
          throws LdapException, CursorLdapReferralException {
    // Here the name, not a DN, fills the group filter's {0}.
    String groupSearchFilterStr = rfc2254EscapedPattern(searchConfig.groupSearchConfig.searchFilter, name);

    logger.trace(
            "Searching for a group {} with attributes {}, using base {} and filter {}",
            name,
            Arrays.toString(attributes),
            searchBase,
            groupSearchFilterStr);

    // Will close the cursor upon exit of the try block.
    try (EntryCursor cursor =
                 connection.search(searchBase, groupSearchFilterStr, SearchScope.SUBTREE, attributes)) {
      return (cursor.next())
              ? throwIfReferral
              ? Optional.ofNullable(cursor.get())
              : Optional.ofNullable(safeGetEntry(cursor))
              : Optional.empty();
    } catch (CursorLdapReferralException ex) {
      throw ex;
    } catch (IOException | CursorException e) {
      throw new LdapException(e.getMessage(), e);
    }
  }

  private Optional<Entry> getUserOrGroup(
      LdapConnection connection, String name, String... attributes)
      throws LdapException, CursorException {

    logger.trace("Searching for a user or group {}", name);
    try {
      // Groups are searched only when no user entry matches. A referral left over from the user
      // search ends the lookup with an empty result, without trying the group bases.
      Optional<Entry> optBaseEntry = getUser(connection, name, true, attributes);
      if (!optBaseEntry.isPresent()) {
        optBaseEntry = getGroup(connection, name, true, attributes);
      }
      return optBaseEntry;
    } catch (CursorLdapReferralException ex) {
      handleReferralException(ex);
      return Optional.empty();
    }
  }

  /**
   * Applies the RFC2254 escaping routine to the given raw value.
   *
   * @param raw The value to escape.
   * @return The string formatted for LDAP.
   */
  private static String doRFC2254Escaping(final String raw) {
    final String hexDigits = "0123456789abcdef";

    // Escaping works on the UTF-8 bytes, not on Java chars.
    byte[] bytes = raw.getBytes(StandardCharsets.UTF_8);
    StringBuilder buf = new StringBuilder(bytes.length);
    for (byte b : bytes) {
      // Java bytes are signed, so every byte of a multi-byte UTF-8 character is negative and below
      // ' '. Those bytes are hex-escaped along with control bytes and the four filter specials.
      // For example, "a*b" becomes a\2ab, and é (C3 A9) becomes \c3\a9.
      if (b == '*' || b == '(' || b == ')' || b == '\\' || b < ' ') {
        // The signed shift fills with ones, so the mask keeps just the high nibble: (byte)0xC3 >>
        // 4 is -4, and -4 & 0xf is 12, giving 'c'.
        buf.append('\\')
            .append(hexDigits.charAt((b >> 4) & 0xf))
            .append(hexDigits.charAt(b & 0xf));
      } else {
        // Only bytes 0x20 to 0x7F reach here, so the cast to char maps each byte to the same ASCII
        // character.
        buf.append((char) b);
      }
    }

    return buf.toString();
  }

  @VisibleForTesting
  static String rfc2254EscapedPattern(String pattern, String variable) {
    // MessageFormat parses only the pattern, so apostrophes and braces in the configured filter
    // follow its quoting rules. The escaped value goes in as plain text.
    return MessageFormat.format(pattern, doRFC2254Escaping(variable));
  }

  @Override
  public long getSearchCacheSize() {
    // -1 marks a disabled cache, as distinct from 0 for an empty one. Caffeine's size is an
    // estimate.
    return (searchCache == null) ? -1 : searchCache.estimatedSize();
  }

  @Override
  public long getCredentialsCacheSize() {
    return (credentialsCache == null) ? -1 : credentialsCache.estimatedSize();
  }

  @Override
  public void invalidateSearchCacheAll() {
    if (searchCache != null) {
      logger.trace("Invalidating all entries in search cache");
      searchCache.invalidateAll();
    }
  }

  @Override
  public void invalidateSearchCache(String username) {
    // Null or empty names are ignored. authenticate rejects such names before anything is cached,
    // so no entry could exist for them.
    if (searchCache != null && StringUtils.isNotEmpty(username)) {
      logger.trace("Invalidating entry {} in search cache", username);
      searchCache.invalidate(username);
    }
  }

  @Override
  public void invalidateCredentialsCacheAll() {
    if (credentialsCache != null) {
      logger.trace("Invalidating all entries in credentials cache");
      credentialsCache.invalidateAll();
    }
  }

  @Override
  public void invalidateCredentialsCache(String username) {
    if (credentialsCache != null && StringUtils.isNotEmpty(username)) {
      logger.trace("Invalidating entry {} in credentials cache", username);
      credentialsCache.invalidate(username);
    }
  }

  /**
   * A zero validity disables the cache by returning null, which callers test before use. Expiry
   * counts from the write, so hits never extend an entry's life.
   */
  private Cache<String, Dn> initSearchCache() {

    Duration validityPeriod = searchConfig.cachingOptions.searchValidity;
    if (validityPeriod.isZero()) {
      // Caching is disabled
      return null;
    }

    return Caffeine.newBuilder()
        .expireAfterWrite(validityPeriod.toNanos(), TimeUnit.NANOSECONDS)
        .build();
  }

  /**
   * Same rules as the search cache. Once an entry expires, the next login for that user binds
   * against the server again.
   */
  private Cache<String, CachedCredentials> initCredentialsCache() {

    Duration validityPeriod = searchConfig.cachingOptions.credentialsValidity;
    if (validityPeriod.isZero()) {
      // Caching is disabled
      return null;
    }

    return Caffeine.newBuilder()
        .expireAfterWrite(validityPeriod.toNanos(), TimeUnit.NANOSECONDS)
        .build();
  }

  private LdapLoadingCache<Pair<String, Boolean>, Set<String>> initGroupsCache() {
    // Each miss runs the loader, which reaches LDAP through fetchUserGroupsInternal. The cache's
    // own settings come from searchConfig.
    return new GroupsCache(
        searchConfig,
        pair -> {
          return fetchUserGroupsInternal(pair.getLeft(), pair.getRight());
        });
  }
}
