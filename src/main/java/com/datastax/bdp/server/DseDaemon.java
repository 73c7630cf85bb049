/*
 * Starts the node in two phases around the database daemon. Setup registers the MBeans and runs
 * the database's setup. It then builds one Guice injector from the system and graph modules,
 * creates the LDAP client when settings give one, and sets up the plugins, dependencies first.
 * Start runs the database's start, calls DseState.publish, calls postStart on singleton
 * LifecycleAware bindings, and can start Gremlin Server. The injector is written in setup and read
 * by start and startPlugin, so setup must come first. The remaining methods answer the management
 * interface: version, startup and Kerberos status, CFS checks, index rebuilds and token-range
 * splits.
 */
package com.datastax.bdp.server;

import com.datastax.bdp.cassandra.auth.Ldap;
import com.datastax.bdp.config.DseConfig;
import com.datastax.bdp.config.LdapConfig;
import com.datastax.bdp.config.YamlLocation;
import com.datastax.bdp.gcore.config.reader.GraphYamlConfigurationReader;
import com.datastax.bdp.gcore.context.Context;
import com.datastax.bdp.gcore.datastore.CassandraDataStore;
import com.datastax.bdp.gcore.datastore.DataStore;
import com.datastax.bdp.gcore.datastore.SolrConfig;
import com.datastax.bdp.gcore.datastore.SolrConfigImpl;
import com.datastax.bdp.gcore.context.SystemContext;
import com.datastax.bdp.gcore.context.identifiers.SystemIdentifier;
import com.datastax.bdp.gcore.inject.HostId;
import com.datastax.bdp.gcore.time.TimeProvider;
import com.datastax.bdp.gms.DseState;
import com.datastax.bdp.hadoop.cfs.CFSOpsImpl;
import com.datastax.bdp.hadoop.mapred.CassandraJobConf;
import com.datastax.bdp.node.transport.internode.InternodeClient;
import com.datastax.bdp.plugin.AbstractPlugin;
import com.datastax.bdp.plugin.DsePlugin;
import com.datastax.bdp.spark.reporting.SparkApplicationInfoRollupPlugin;
import com.datastax.bdp.util.DseUtil;
import com.datastax.bdp.util.HadoopVersion;
import com.datastax.bdp.gcore.inject.Scheduled;
import com.datastax.bdp.gcore.netmsg.BasicMessenger;
import com.datastax.bdp.gcore.netmsg.BasicMessengerImpl;
import com.datastax.bdp.gcore.security.Authorization;
import com.datastax.bdp.gcore.security.CassandraAuthorization;
import com.datastax.bdp.gcore.shareddata.SharedData;
import com.datastax.bdp.gcore.shareddata.SharedDataFactory;
import com.datastax.bdp.gcore.shareddata.SharedDataImpl;
import com.datastax.bdp.graph.impl.CachingGraphFactoryImpl;
import com.datastax.bdp.graph.impl.DseGraphCounter;
import com.datastax.bdp.graph.impl.DseGraphFactory;
import com.datastax.bdp.graph.impl.DseGraphFactoryImpl;
import com.datastax.bdp.graph.impl.OverridesProvider;
import com.datastax.bdp.graph.impl.data.index.IndexStoreCache;
import com.datastax.bdp.graph.impl.query.QueryThreadsModule;
import com.datastax.bdp.graph.impl.schema.SchemaModule;
import com.datastax.bdp.graph.inject.Graph;
import com.datastax.bdp.graph.inject.Root;
import com.datastax.bdp.graph.traversalmsg.StatementMessenger;
import com.datastax.dse.byos.shade.com.google.inject.assistedinject.FactoryModuleBuilder;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import com.datastax.dse.byos.shade.com.google.inject.AbstractModule;
import com.datastax.dse.byos.shade.com.google.inject.Binding;
import com.datastax.dse.byos.shade.com.google.inject.Guice;
import com.datastax.dse.byos.shade.com.google.inject.Injector;
import com.datastax.dse.byos.shade.com.google.inject.Provides;
import com.datastax.dse.byos.shade.com.google.inject.Scopes;
import com.datastax.dse.byos.shade.com.google.inject.Singleton;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import javax.management.ObjectName;

import org.apache.cassandra.config.DatabaseDescriptor;
import org.apache.cassandra.config.Schema;
import org.apache.cassandra.db.ColumnFamilyStore;
import org.apache.cassandra.db.Keyspace;
import org.apache.cassandra.db.SystemKeyspace;
import org.apache.cassandra.dht.Range;
import org.apache.cassandra.dht.Token;
import org.apache.cassandra.service.CassandraDaemon;
import org.apache.cassandra.service.StorageService;
import org.apache.cassandra.utils.Pair;
import org.apache.cassandra.utils.FBUtilities;
import org.apache.hadoop.security.SecurityUtil;
import org.apache.tinkerpop.gremlin.server.GremlinServer;
import org.apache.tinkerpop.gremlin.server.Settings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The node: starts the database in this process, then the project's own components.
 */
public class DseDaemon extends CassandraDaemon implements DseDaemonMXBean {
    private static final Logger logger = LoggerFactory.getLogger(DseDaemon.class);
    public static final String MBEAN_NAME = "com.datastax.bdp:type=DseDaemon";
    /**
     * The plugins that setup starts; those they depend on start first.
     */
    private static final List<Class<? extends AbstractPlugin>> PLUGINS =
            Arrays.<Class<? extends AbstractPlugin>>asList(SparkApplicationInfoRollupPlugin.class);

    /**
     * Static so isSystemSchemaSetup can read it without an instance; volatile so a thread other
     * than the one running setup sees the write made at the end of setup.
     */
    private static volatile boolean systemSchemaSetup;
    /**
     * True only from the end of start until stop begins; a failure anywhere in start leaves it
     * false.
     */
    private volatile boolean startupFinished;
    /**
     * Null until setup builds it; start and startPlugin both call it.
     */
    Injector injector;
    private volatile Ldap ldap;
    /**
     * Assigned only after the server is listening, and stop tests it for null, so a node without
     * Gremlin Server skips that stop.
     */
    private volatile GremlinServer gremlinServer;
    private final CFSOps cfsOps = new CFSOpsImpl();

    /**
     * @param runManaged true when the caller manages this process (tests): failures throw instead of exiting
     */
    public DseDaemon(boolean runManaged) {
        super(runManaged);
    }

    public static boolean isSystemSchemaSetup() {
        return systemSchemaSetup;
    }

    public static void main(String[] args) {
        new DseDaemon(false).activate();
    }

    @Override
    protected void setup() {
        // The MBeans are registered before the database's setup, so a registration failure, such
        // as a name already in use, ends setup before anything else starts.
        try {
            ManagementFactory.getPlatformMBeanServer().registerMBean(this, new ObjectName(MBEAN_NAME));
            ManagementFactory.getPlatformMBeanServer().registerMBean(new YamlLocation(), new ObjectName(YamlLocation.MBEAN_NAME));
        } catch (Exception e) {
            throw new RuntimeException("Could not register the node's MBeans", e);
        }
        super.setup();
        // Built after the database's setup, and the plugins after the injector, because
        // startPlugin gets each plugin instance from it.
        injector = Guice.createInjector(systemModule(), graphModule());
        LdapConfig ldapConfig = DseConfig.getLdapConfig();
        if (ldapConfig != null) {
            ldap = new Ldap(ldapConfig);
        }
        // The result of each plugin visited, shared across all of PLUGINS, so a plugin reached
        // through several dependents is visited once.
        Map<Class<? extends AbstractPlugin>, Boolean> started = new HashMap<>();
        for (Class<? extends AbstractPlugin> plugin : PLUGINS)
            startPlugin(plugin, started);
        // Reached only when no plugin threw; a plugin that is disabled or skipped does not stop
        // it.
        systemSchemaSetup = true;
        logger.info("Node setup done");
    }

    /**
     * The LDAP logins and group lookups, or null when the settings have no ldap_options.
     */
    public Ldap getLdap() {
        return ldap;
    }

    @Override
    public void start() {
        super.start();
        DseState.publish();
        // Bindings include Guice's own. Only those whose raw type implements LifecycleAware and
        // whose scope is singleton get postStart, since an unscoped provider would hand back a
        // fresh instance that nothing else holds. get() creates the singleton if nothing has asked
        // for it yet.
        for (Binding<?> binding : injector.getAllBindings().values()) {
            if (LifecycleAware.class.isAssignableFrom(binding.getKey().getTypeLiteral().getRawType()) && Scopes.isSingleton(binding))
                ((LifecycleAware) binding.getProvider().get()).postStart();
        }
        // The Hadoop job configuration is written only when a Hadoop 2 configuration directory is
        // found.
        if (DseUtil.getHadoopConfigDir(HadoopVersion.HADOOP2) != null) {
            CassandraJobConf.writeDseHadoopConfig();
        }
        // The settings come from the gremlin_server subset of the graph YAML, read through the
        // singleton reader.
        if (DseConfig.isGremlinServerEnabled())
            startGremlinServer(Settings.read(injector.getInstance(GraphYamlConfigurationReader.class).getSubsetStream("gremlin_server")));
        startupFinished = true;
    }

    /**
     * Starts Gremlin Server in this process with the given settings; returns once it listens.
     */
    public synchronized void startGremlinServer(Settings settings) {
        GremlinServer server = new GremlinServer(settings);
        try {
            // join blocks until the start future completes; a failure there is rethrown unchecked
            // and leaves the field unchanged.
            server.start().join();
        } catch (Exception e) {
            throw new RuntimeException("Could not start Gremlin Server", e);
        }
        gremlinServer = server;
    }

    /**
     * Sets up the plugins that the given one depends on, then the plugin itself when it and all of them
     * are enabled.
     *
     * @return whether the plugin is set up
     */
    private boolean startPlugin(Class<? extends AbstractPlugin> type, Map<Class<? extends AbstractPlugin>, Boolean> started) {
        // A type already in the map returns its recorded result at once. Example: A depends on B
        // and B is disabled. B returns false, so dependenciesUp is false for A. If A is enabled it
        // is logged as skipped, and its map entry stays false.
        Boolean done = started.get(type);
        if (done != null)
            return done;
        // Marking the type false before its dependencies are visited ends cycles. If A depends on
        // B and B on A, the inner visit of A returns false, so B and then A are skipped, with no
        // endless recursion.
        started.put(type, false);
        boolean dependenciesUp = true;
        DsePlugin annotation = type.getAnnotation(DsePlugin.class);
        if (annotation != null) {
            // The compound assignment always evaluates startPlugin, so every dependency is visited
            // even after one has failed.
            for (Class<? extends AbstractPlugin> dependency : annotation.dependsOn())
                dependenciesUp &= startPlugin(dependency, started);
        }
        // The instance is created even when the plugin turns out disabled, because isEnabled is
        // asked of the instance.
        AbstractPlugin plugin = injector.getInstance(type);
        // A plugin's own enablement is checked before its dependencies' result, so a disabled
        // plugin logs as not enabled, not as skipped.
        if (!plugin.isEnabled()) {
            logger.info("Plugin {} is not enabled", type.getSimpleName());
            return false;
        }
        if (!dependenciesUp) {
            logger.warn("Plugin {} is skipped: a plugin it depends on is not enabled", type.getSimpleName());
            return false;
        }
        // Runs only after every dependency's setupSchema has returned. If it throws, the entry
        // stays false and the exception leaves setup.
        plugin.setupSchema();
        started.put(type, true);
        logger.info("Plugin {} set up", type.getSimpleName());
        return true;
    }

    /**
     * The system-level pieces: one clock, settings context and identity for the node.
     */
    private static AbstractModule systemModule() {
        return new AbstractModule() {
            @Override
            protected void configure() {
                bind(TimeProvider.class).in(Singleton.class);
                // Context resolves to the singleton SystemContext, so both keys yield the same
                // instance.
                bind(SystemContext.class).in(Singleton.class);
                bind(Context.class).to(SystemContext.class);
                bind(SystemIdentifier.class).in(Singleton.class);
                bind(GraphYamlConfigurationReader.class).in(Singleton.class);
                bind(DataStore.class).to(CassandraDataStore.class).in(Singleton.class);
                bind(SolrConfig.class).to(SolrConfigImpl.class);
                // One InternodeClient per injector, so every caller shares its registered
                // conversations and thread pool.
                bind(InternodeClient.class).in(Singleton.class);
            }

            @Provides
            @HostId
            UUID hostId() {
                // This provider has no scope, so the host id is read again at each injection.
                return SystemKeyspace.getLocalHostId();
            }
        };
    }

    /**
     * The graph pieces: the graph factory (one graph per name; each opened graph gets a child injector with its
     * own adjacency cache), the index store's cache and the services that a graph's transactions use.
     */
    private static AbstractModule graphModule() {
        return new AbstractModule() {
            @Override
            protected void configure() {
                install(new QueryThreadsModule());
                // DseGraphFactory resolves through DseGraphFactoryImpl to the singleton
                // CachingGraphFactoryImpl, so both keys give the same caching factory.
                bind(DseGraphFactoryImpl.class).to(CachingGraphFactoryImpl.class).in(Singleton.class);
                bind(DseGraphFactory.class).to(DseGraphFactoryImpl.class);
                // The static members of DseGraphFactoryImpl are injected when the injector is
                // created.
                requestStaticInjection(DseGraphFactoryImpl.class);
                // The graph-level overrides add no bindings.
                bind(OverridesProvider.class).annotatedWith(Graph.class).toInstance(binder -> { });
                bind(DseGraphCounter.class).in(Singleton.class);
                bind(IndexStoreCache.class).in(Singleton.class);
                bind(Authorization.class).to(CassandraAuthorization.class);
                bind(BasicMessenger.class).to(BasicMessengerImpl.class).in(Singleton.class);
                bind(StatementMessenger.class).in(Singleton.class);
                // SharedDataFactory's methods create SharedDataImpl instances, with the factory's
                // arguments passed in as assisted parameters.
                install(new FactoryModuleBuilder().implement(SharedData.class, SharedDataImpl.class).build(SharedDataFactory.class));
            }

            @Provides
            @Singleton
            @Scheduled
            ScheduledExecutorService scheduled() {
                // One thread, so tasks scheduled through this executor run one at a time.
                return Executors.newScheduledThreadPool(1);
            }

            @Provides
            @Singleton
            @Root
            ExecutorService root() {
                return Executors.newCachedThreadPool();
            }

            @Provides
            @Singleton
            ObjectMapper objectMapper() {
                // Getter and is-getter detection are turned off, so what is written depends on
                // field visibility and the registered modules, not on getX or isX methods.
                return new ObjectMapper().registerModule(new SchemaModule()).registerModule(new Jdk8Module())
                        .registerModule(new JavaTimeModule())
                        .setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE)
                        .setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE);
            }
        };
    }

    @Override
    public void stop() {
        // Cleared first so getStartupFinished reports false during shutdown; Gremlin Server is
        // stopped and awaited before the database stops.
        startupFinished = false;
        if (gremlinServer != null)
            gremlinServer.stop().join();
        super.stop();
    }

    @Override
    public String getReleaseVersion() {
        // The resource name is relative to DseDaemon's package. When the file is missing, in is
        // null and the properties stay empty, so the database's release version is returned; the
        // same happens when the file has no version key.
        try (InputStream in = DseDaemon.class.getResourceAsStream("version.properties")) {
            Properties properties = new Properties();
            if (in != null) {
                properties.load(in);
            }
            return properties.getProperty("version", FBUtilities.getReleaseVersionString());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean getStartupFinished() {
        return startupFinished;
    }

    @Override
    public boolean isKerberosEnabled() {
        // Kerberos counts as enabled exactly when the settings name a service principal.
        return DseConfig.getKerberosServicePrincipal() != null;
    }

    /**
     * The service principal of the node's settings with _HOST resolved to this node's host name;
     * null when Kerberos is off.
     */
    @Override
    public String getKerberosPrincipal() {
        String principal = DseConfig.getKerberosServicePrincipal();
        if (principal == null)
            return null;
        try {
            // IOException is rethrown unchecked, since this method declares no checked exception.
            return SecurityUtil.getServerPrincipal(principal, FBUtilities.getBroadcastAddress());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String repairCfs(String filesystem) throws IOException {
        return cfsOps.repairCfs(filesystem);
    }

    @Override
    public String checkCfs(String filesystem) {
        return cfsOps.checkCfs(filesystem);
    }

    /**
     * Rebuilds the named indexes of the table from its data; returns when done.
     */
    @Override
    public void rebuildSecondaryIndexes(String ks, String cf, List<String> indexes) throws IOException {
        // The table and every index name are checked before any rebuild starts, so one unknown
        // name rebuilds nothing and gives an IOException that names it.
        if (Schema.instance.getCFMetaData(ks, cf) == null)
            throw new IOException("Unknown table " + ks + "." + cf);
        ColumnFamilyStore store = Keyspace.open(ks).getColumnFamilyStore(cf);
        for (String index : indexes) {
            if (store.indexManager.getIndexByName(index) == null)
                throw new IOException(String.format("Unknown index %s on %s.%s", index, ks, cf));
        }
        ColumnFamilyStore.rebuildSecondaryIndex(ks, cf, indexes.toArray(new String[0]));
    }

    /**
     * Splits the token range (startToken, endToken] of the table into ranges of about splitSize rows
     * each, as the database estimates them: a [start, end, estimated rows] list per split.
     */
    @Override
    public List<List<String>> getSplits(String keyspace, String cfName, int splitSize, String startToken, String endToken) {
        if (Schema.instance.getCFMetaData(keyspace, cfName) == null)
            throw new IllegalArgumentException("Unknown table " + keyspace + "." + cfName);
        if (splitSize <= 0)
            throw new IllegalArgumentException("Split size must be positive: " + splitSize);
        Token.TokenFactory tokens = DatabaseDescriptor.getPartitioner().getTokenFactory();
        // The partitioner's token factory rejects malformed token strings before any range is
        // built.
        tokens.validate(startToken);
        tokens.validate(endToken);
        // A start at or past the end gives a range that wraps round the ring.
        Range<Token> range = new Range<>(tokens.fromString(startToken), tokens.fromString(endToken));
        List<List<String>> splits = new ArrayList<>();
        for (Pair<Range<Token>, Long> split : StorageService.instance.getSplits(keyspace, cfName, range, splitSize))
            splits.add(Arrays.asList(tokens.toString(split.left.left), tokens.toString(split.left.right), split.right.toString()));
        return splits;
    }
}
