/*
 * Resolves a configured DNS SRV name into a list of host and port pairs and feeds that list to one
 * registered listener. build returns null when there is no config or name, otherwise pairs the
 * config with a caching resolver. registerListener either resolves once and calls the listener
 * immediately, when the polling interval is zero, or starts a polling watcher whose notifications
 * pass through internalListener, which forwards only changed results. While a watcher is active,
 * unregisterListener must run before a new registration; registration, unregistration and
 * notification delivery all synchronize on the instance.
 */
package com.datastax.bdp.cassandra.auth;

import com.datastax.bdp.config.DnsServiceDiscoveryConfig;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;
import com.datastax.dse.byos.shade.com.google.common.net.HostAndPort;
import com.spotify.dns.ChangeNotifier;
import com.spotify.dns.DnsSrvResolver;
import com.spotify.dns.DnsSrvResolvers;
import com.spotify.dns.DnsSrvWatcher;
import com.spotify.dns.DnsSrvWatchers;
import com.spotify.dns.LookupResult;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.cassandra.utils.NoSpamLogger;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DnsServiceDiscoveryBasedConfigurator
{
    private static final Logger logger = LoggerFactory.getLogger(DnsServiceDiscoveryBasedConfigurator.class);
    /**
     * Limits watcher error logging to one message per minute, so a DNS server that stays down does
     * not flood the log.
     */
    private static final NoSpamLogger noSpamLogger = NoSpamLogger.getLogger(logger, 1, TimeUnit.MINUTES);

    public final DnsServiceDiscoveryConfig config;

    private final DnsSrvResolver dnsSrvResolver;

    /**
     * Non-null only while a polling watcher is active, and it is the marker registerListener
     * checks to refuse a second registration; after a one-shot registration it stays null, so
     * registering again is allowed.
     */
    private volatile ChangeNotifier<LookupResult> dnsSrvChangeNotifier;
    /**
     * Read by internalListener under the instance lock; clearing it on unregister makes any late
     * notification a no-op.
     */
    private volatile Consumer<List<HostAndPort>> configurationChangeListener;

    DnsServiceDiscoveryBasedConfigurator(DnsServiceDiscoveryConfig config, DnsSrvResolver dnsSrvResolver)
    {
        Preconditions.checkNotNull(config);
        Preconditions.checkNotNull(dnsSrvResolver);
        this.config = config;
        this.dnsSrvResolver = dnsSrvResolver;
    }

    public static DnsServiceDiscoveryBasedConfigurator build(DnsServiceDiscoveryConfig config)
    {
        // A missing config or fqdn turns discovery off, so callers get null and must check for it.
        return config == null || config.fqdn == null
               ? null
               : new DnsServiceDiscoveryBasedConfigurator(config, buildDnsSrvResolver(config));
    }

    private static DnsSrvResolver buildDnsSrvResolver(DnsServiceDiscoveryConfig config)
    {
        // Data is retained when a lookup fails (for instance if the DNS server is temporarily down),
        // unless the retention duration is zero.
        return DnsSrvResolvers.newBuilder()
                              .dnsLookupTimeoutMillis(config.lookupTimeout.toMillis())
                              .cachingLookups(true)
                              .retainingDataOnFailures(!config.retentionDuration.isZero())
                              .retentionDurationMillis(config.retentionDuration.toMillis())
                              .build();
    }

    public synchronized void registerListener(Consumer<List<HostAndPort>> listener)
    {
        Preconditions.checkState(dnsSrvChangeNotifier == null, "Listener is already registered");
        this.configurationChangeListener = listener;

        if (config.pollingInterval.isZero())
        {
            // A single resolution, delivered on the calling thread; later DNS changes are never
            // reported in this mode.
            listener.accept(convert(dnsSrvResolver.resolve(config.fqdn)));
        }
        else
        {
            DnsSrvWatcher<LookupResult> watcher = DnsSrvWatchers.newBuilder(dnsSrvResolver)
                                                       .polling(config.pollingInterval.toNanos(), TimeUnit.NANOSECONDS)
                                                       .withErrorHandler((fqdn, exception) -> noSpamLogger.error("Failed to get SRV records from " + fqdn, exception))
                                                       .build();

            dnsSrvChangeNotifier = watcher.watch(config.fqdn);
            dnsSrvChangeNotifier.setListener(internalListener, true);
        }
    }

    public synchronized void unregisterListener()
    {
        this.configurationChangeListener = null;
        if (dnsSrvChangeNotifier != null)
        {
            // Closing stops the polling watcher, and clearing the field lets registerListener
            // succeed again.
            dnsSrvChangeNotifier.close();
            dnsSrvChangeNotifier = null;
        }
    }

    /**
     * Resolves on demand without touching the listener; because lookups are cached, a failed
     * lookup may return retained data when retention is non-zero.
     */
    public List<HostAndPort> getCurrent()
    {
        return convert(dnsSrvResolver.resolve(config.fqdn));
    }

    private final ChangeNotifier.Listener<LookupResult> internalListener = new ChangeNotifier.Listener<LookupResult>()
    {
        @Override
        public void onChange(ChangeNotifier.ChangeNotification<LookupResult> changeNotification)
        {
            synchronized (DnsServiceDiscoveryBasedConfigurator.this)
            {
                // Equal previous and current results are skipped, so a poll returning the same two
                // records does not reconfigure anything; a null listener means unregistration has
                // happened.
                if (!Objects.equals(changeNotification.previous(), changeNotification.current()) && configurationChangeListener != null)
                    configurationChangeListener.accept(convert(changeNotification.current()));
            }
        }
    };

    private List<HostAndPort> convert(Collection<LookupResult> results)
    {
        // Keeps lookup order; an empty result gives an empty, read-only list. The trailing dot of an
        // absolute DNS name is dropped, since host name resolution refuses it.
        return Collections.unmodifiableList(results.stream()
                                                   .map(r -> HostAndPort.fromParts(StringUtils.removeEnd(r.host(), "."), r.port()))
                                                   .collect(Collectors.toList()));
    }
}
