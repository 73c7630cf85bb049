/*
 * Runs LDAP logins, group lookups and DNS SRV server discovery against real slapd and dnsmasq
 * processes. startServers writes a slapd config and an LDIF directory under target, loads the
 * directory with slapadd, starts both daemons, points dnsjava at dnsmasq and waits until slapd
 * accepts connections; stopServers ends both processes. Each test builds its own manager from
 * config, which searches users under ou=people by uid and groups under ou=groups by member, so one
 * test's cache entries never reach another test.
 */
package com.datastax.bdp.cassandra.auth;

import com.datastax.bdp.config.DnsServiceDiscoveryConfig;
import com.datastax.bdp.config.LdapConfig;
import com.datastax.bdp.server.TestNode;
import com.datastax.dse.byos.shade.com.google.common.collect.ImmutableSet;
import com.datastax.dse.byos.shade.com.google.common.net.HostAndPort;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.cassandra.auth.AuthenticatedUser;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.ResolverConfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

/**
 * Logins, groups and DNS SRV discovery on the test node, against slapd (127.0.0.1:3389) and dnsmasq
 * (127.0.0.2:53), both started here from Debian's packages.
 */
public class LdapTest
{
    private static final String BASE = "dc=example,dc=test";
    /**
     * The SRV name that dnsmasq answers with localhost port 3389, the same server as SLAPD.
     */
    private static final String FQDN = "_ldap._tcp.example.test";
    private static final List<HostAndPort> SLAPD = Collections.singletonList(HostAndPort.fromParts("localhost", 3389));
    /**
     * The %s is filled in by String.format in startServers with the absolute path of the database
     * directory.
     */
    private static final String SLAPD_CONF = "include /etc/ldap/schema/core.schema\n"
                                             + "include /etc/ldap/schema/cosine.schema\n"
                                             + "include /etc/ldap/schema/inetorgperson.schema\n"
                                             + "modulepath /usr/lib/ldap\nmoduleload back_mdb\ndatabase mdb\n"
                                             + "suffix \"" + BASE + "\"\nrootdn \"cn=admin," + BASE + "\"\ndirectory %s\n";
    // alice is in devs; devs and eng are members of each other.
    private static final String DIRECTORY = "dn: " + BASE + "\nobjectClass: dcObject\nobjectClass: organization\no: example\ndc: example\n\n"
                                            + "dn: ou=people," + BASE + "\nobjectClass: organizationalUnit\nou: people\n\n"
                                            + "dn: uid=alice,ou=people," + BASE + "\nobjectClass: inetOrgPerson\nuid: alice\ncn: alice\nsn: alice\nuserPassword: secret\n\n"
                                            + "dn: ou=groups," + BASE + "\nobjectClass: organizationalUnit\nou: groups\n\n"
                                            + "dn: cn=devs,ou=groups," + BASE + "\nobjectClass: groupOfNames\ncn: devs\n"
                                            + "member: uid=alice,ou=people," + BASE + "\nmember: cn=eng,ou=groups," + BASE + "\n\n"
                                            + "dn: cn=eng,ou=groups," + BASE + "\nobjectClass: groupOfNames\ncn: eng\nmember: cn=devs,ou=groups," + BASE + "\n";

    private static Process slapd;
    private static Process dnsmasq;

    @BeforeClass
    public static void startServers() throws Exception
    {
        // the database's settings, which AuthenticatedUser reads
        TestNode.start();
        // A directory stamped with the current milliseconds gives each run an empty database for
        // slapadd.
        File dir = new File("target/ldap-" + System.currentTimeMillis()).getAbsoluteFile();
        File db = new File(dir, "db");
        db.mkdirs();
        File conf = new File(dir, "slapd.conf");
        Files.write(conf.toPath(), String.format(SLAPD_CONF, db).getBytes(StandardCharsets.UTF_8));
        File ldif = new File(dir, "directory.ldif");
        Files.write(ldif.toPath(), DIRECTORY.getBytes(StandardCharsets.UTF_8));
        // slapadd has to load the directory into the database before slapd starts on it; a
        // non-zero exit status fails the setup.
        assertEquals(0, new ProcessBuilder("slapadd", "-f", conf.getPath(), "-l", ldif.getPath()).inheritIO().start().waitFor());
        slapd = new ProcessBuilder("slapd", "-d", "0", "-f", conf.getPath(), "-h", "ldap://127.0.0.1:3389/").inheritIO().start();
        dnsmasq = new ProcessBuilder("dnsmasq", "--keep-in-foreground", "--listen-address=127.0.0.2", "--port=53", "--bind-interfaces",
                                     "--no-resolv", "--no-hosts", "--srv-host=" + FQDN + ",localhost,3389").inheritIO().start();
        // dnsjava's own switch for its DNS server
        System.setProperty("dns.server", "127.0.0.2");
        // Both refreshes make dnsjava read its resolver settings again, so that lookups go to the
        // server set just above.
        ResolverConfig.refresh();
        Lookup.refreshDefault();
        // Polls every 100 ms for up to 10 seconds until slapd accepts a TCP connection, and
        // rethrows the last connection error once the deadline has passed.
        for (long deadline = System.currentTimeMillis() + 10000; ; Thread.sleep(100))
        {
            try (Socket socket = new Socket("127.0.0.1", 3389))
            {
                break;
            }
            catch (Exception e)
            {
                if (System.currentTimeMillis() > deadline)
                    throw e;
            }
        }
    }

    @AfterClass
    public static void stopServers() throws Exception
    {
        // Either process is null if startServers failed before it was started.
        for (Process process : new Process[]{ slapd, dnsmasq })
        {
            if (process != null)
            {
                process.destroy();
                process.waitFor(10, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Builds a configuration for the given servers that uses validity for both cache durations;
     * loginAndCaches passes Duration.ZERO to get a manager without a credentials cache.
     */
    private static LdapConfig config(List<HostAndPort> servers, Duration validity)
    {
        return new LdapConfig(new LdapConfig.ConnectionConfig(servers, null, null),
                              new LdapConfig.SearchConfig(Collections.singletonList("ou=people," + BASE), "(uid={0})", true, 0, Duration.ofMillis(1),
                                                          new LdapConfig.CachingOptions(validity, validity),
                                                          new LdapConfig.GroupSearchConfig(LdapConfig.GroupSearchType.DIRECTORY_SEARCH, null,
                                                                                           Collections.singletonList("ou=groups," + BASE),
                                                                                           "(member={0})", null, "cn", null, null)));
    }

    /**
     * Expects DseAuthenticationException with the generic message, which names the user but not
     * the reason the login failed.
     */
    private static void assertRefused(LdapManager manager, String user, String password)
    {
        try
        {
            manager.authenticate(new Credentials(null, user, password));
            fail("login of " + user + " accepted");
        }
        catch (DseAuthenticationException e)
        {
            assertEquals("Failed to login as " + user, e.getMessage());
        }
    }

    @Test
    public void loginAndCaches()
    {
        LdapManager manager = new Ldap(config(SLAPD, Duration.ofMinutes(1))).getManager();
        Credentials alice = new Credentials(null, "alice", "secret");
        // A first login fills one entry in the search cache and one in the credentials cache; the
        // second login returns the very same user object.
        AuthenticatedUser user = manager.authenticate(alice);
        assertEquals("alice", user.getName());
        assertEquals(1, manager.getSearchCacheSize());
        assertEquals(1, manager.getCredentialsCacheSize());
        assertSame(user, manager.authenticate(alice));

        // With both caches emptied, the refusals below are decided without any cached entry for
        // the user.
        manager.invalidateCredentialsCache("alice");
        manager.invalidateSearchCacheAll();
        assertEquals(0, manager.getCredentialsCacheSize());
        assertEquals(0, manager.getSearchCacheSize());

        assertRefused(manager, "alice", "wrong");
        // (uid=a*) would find alice
        assertRefused(manager, "a*", "secret");

        // With zero validity the credentials cache size reads -1, which this test takes as the
        // sign that there is no cache.
        LdapManager uncached = new Ldap(config(SLAPD, Duration.ZERO)).getManager();
        assertEquals("alice", uncached.authenticate(alice).getName());
        assertEquals(-1, uncached.getCredentialsCacheSize());
    }

    @Test
    public void emptyPasswordIsRefusedBeforeTheServerIsAsked()
    {
        // The connection source given to LdapManagerImpl throws, so the test passes only if the
        // empty password is refused before any connection is asked for.
        LdapManager manager = new LdapManagerImpl(() -> { throw new AssertionError("the server was asked"); },
                                                  config(SLAPD, Duration.ofMinutes(1)).searchConfig);
        assertRefused(manager, "alice", "");
    }

    @Test
    public void groups()
    {
        LdapManager manager = new Ldap(config(SLAPD, Duration.ofMinutes(1))).getManager();
        // Without recursion only the direct group devs is found; with it eng is added, even though
        // devs and eng list each other as members. An unknown user has no groups.
        assertEquals(ImmutableSet.of("devs"), manager.fetchUserGroups("alice", false));
        assertEquals(ImmutableSet.of("devs", "eng"), manager.fetchUserGroups("alice", true));
        assertEquals(Collections.emptySet(), manager.fetchUserGroups("nobody", true));
    }

    @Test
    public void serversFromDnsSrv() throws Exception
    {
        // The constructor is opened with setAccessible so the test can pass it a configurator
        // built from its own settings.
        Constructor<DnsServiceDiscoveryBasedLdapConfigurator> ldapConfigurator =
            DnsServiceDiscoveryBasedLdapConfigurator.class.getDeclaredConstructor(DnsServiceDiscoveryBasedConfigurator.class);
        ldapConfigurator.setAccessible(true);
        // Differs from the configuration below only in its last duration, zero here and 100 ms
        // there.
        DnsServiceDiscoveryConfig once = new DnsServiceDiscoveryConfig(FQDN, Duration.ofSeconds(5), Duration.ZERO, Duration.ZERO);
        // The empty server list means slapd's address can only come from the SRV record.
        Ldap ldap = new Ldap(config(Collections.emptyList(), Duration.ofMinutes(1)));
        ldapConfigurator.newInstance(DnsServiceDiscoveryBasedConfigurator.build(once)).maybeConfigure(ldap);
        assertEquals(SLAPD, ldap.getConfig().connectionConfig.servers);
        assertEquals("alice", ldap.getManager().authenticate(new Credentials(null, "alice", "secret")).getName());

        DnsServiceDiscoveryConfig polling = new DnsServiceDiscoveryConfig(FQDN, Duration.ofSeconds(5), Duration.ZERO, Duration.ofMillis(100));
        DnsServiceDiscoveryBasedConfigurator configurator = DnsServiceDiscoveryBasedConfigurator.build(polling);
        CompletableFuture<List<HostAndPort>> found = new CompletableFuture<>();
        // The listener completes the future with the servers found, and get waits up to 10 seconds
        // for the first result.
        configurator.registerListener(found::complete);
        try
        {
            assertEquals(SLAPD, found.get(10, TimeUnit.SECONDS));
            // A second registration while a listener is set throws IllegalStateException, which is
            // the expected way out of the try; the finally unregisters so the listener doesn't
            // outlive the test.
            configurator.registerListener(found::complete);
            fail("second listener registered");
        }
        catch (IllegalStateException e)
        {
            assertEquals("Listener is already registered", e.getMessage());
        }
        finally
        {
            configurator.unregisterListener();
        }
    }
}
