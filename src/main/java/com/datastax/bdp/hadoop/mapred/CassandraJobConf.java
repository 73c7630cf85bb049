package com.datastax.bdp.hadoop.mapred;

import com.datastax.bdp.config.AbstractPropertyBasedClientConfiguration;
import com.datastax.bdp.config.ClientConfiguration;
import com.datastax.bdp.config.ClientConfigurationFactory;
import com.datastax.bdp.config.DseFsConfig;
import com.datastax.bdp.util.DseUtil;
import com.datastax.bdp.util.HadoopVersion;
import com.datastax.bdp.util.MapBuilder;
import com.datastax.dse.byos.shade.com.google.common.collect.ImmutableMap;
import com.datastax.dse.byos.shade.com.google.common.collect.Lists;
import com.datastax.dse.byos.shade.com.google.common.collect.Maps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapred.JobConf;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CassandraJobConf is a JobConf that lets system properties override its settings
 * and writes out the DSE specific Hadoop configuration files.
 */
public class CassandraJobConf extends JobConf {
   private static final Logger logger = LoggerFactory.getLogger(CassandraJobConf.class);

   private static final String CFS_FILE_SYSTEM       = "com.datastax.bdp.hadoop.cfs.CassandraFileSystem";
   private static final String DSE_FILE_SYSTEM       = "com.datastax.bdp.fs.hadoop.DseFileSystem";
   private static final String DSEFS_CLIENT_AUTH_FACTORY = "com.datastax.bdp.fs.hadoop.DseRestClientAuthProviderBuilderFactory";
   
   public static final String INTERNAL_PROPERTY               = "dse.internal.job.conf";

   public static final String SECURITY_AUTHENTICATION_PROPERTY  = "hadoop.security.authentication";
   public static final String SECURITY_AUTHORIZATION_PROPERTY   = "hadoop.security.authorization";
   public static final String DFS_PERMISSIONS_PROPERTY          = "dfs.permissions";
   public static final String RM_PRINCIPAL                      = "yarn.resourcemanager.principal";
   public static final String CLASSIC_FRAMEWORK_NAME            = "classic";

   public static final String CASSANDRA_INPUT_PARTITIONER_CLASS_PROPERTY  = "cassandra.input.partitioner.class";
   public static final String CASSANDRA_OUTPUT_PARTITIONER_CLASS_PROPERTY = "cassandra.output.partitioner.class";
   public static final String CASSANDRA_INPUT_SPLIT_SIZE_PROPERTY = "cassandra.input.split.size";
   public static final String CASSANDRA_USERNAME = "cassandra.username";
   public static final String CASSANDRA_PASSWORD = "cassandra.password";
   public static final String CASSANDRA_INPUT_NATIVE_AUTH_PROVIDER = "cassandra.input.native.auth.provider";


   public static final String FS_DEFAULT_NAME_PROPERTY                 = "fs.default.name";
   public static final String FS_DEFAULTFS_PROPERTY                    = "fs.defaultFS";
   public static final String FS_CFS_IMPL_PROPERTY                     = "fs.cfs.impl";
   public static final String FS_CFS_ARCHIVE_IMPL_PROPERTY             = "fs.cfs-archive.impl";
   public static final String FS_DSEFS_IMPL_PROPERTY                   = "fs.dsefs.impl";
   public static final String FS_DSEFS_AUTH_FACTORY_PROPERTY           = "com.datastax.bdp.fs.client.authentication.factory";

   public static final String DSE_CORE_DEFAULTS_XML    = "dse-core-default.xml";
   public static final String DSE_MAPRED_DEFAULTS_XML  = "dse-mapred-default.xml";
   
   // -- Client SSL
   
   public static final String INPUT_NATIVE_AUTH_PROVIDER = "cassandra.input.native.auth.provider";
	public static final String INPUT_NATIVE_SSL_TRUST_STORE_PATH = "cassandra.input.native.ssl.trust.store.path";
	public static final String INPUT_NATIVE_SSL_KEY_STORE_PATH = "cassandra.input.native.ssl.key.store.path";
	public static final String INPUT_NATIVE_SSL_TRUST_STORE_PASSWORD = "cassandra.input.native.ssl.trust.store.password";
	public static final String INPUT_NATIVE_SSL_KEY_STORE_PASSWORD = "cassandra.input.native.ssl.key.store.password";
	public static final String INPUT_NATIVE_SSL_CIPHER_SUITES = "cassandra.input.native.ssl.cipher.suites";
	
	public static final String OUTPUT_NATIVE_AUTH_PROVIDER = "cassandra.output.native.auth.provider";
	public static final String OUTPUT_NATIVE_SSL_TRUST_STORE_PATH = "cassandra.output.native.ssl.trust.store.path";
	public static final String OUTPUT_NATIVE_SSL_KEY_STORE_PATH = "cassandra.output.native.ssl.key.store.path";
	public static final String OUTPUT_NATIVE_SSL_TRUST_STORE_PASSWORD = "cassandra.output.native.ssl.trust.store.password";
	public static final String OUTPUT_NATIVE_SSL_KEY_STORE_PASSWORD = "cassandra.output.native.ssl.key.store.password";
	public static final String OUTPUT_NATIVE_SSL_CIPHER_SUITES = "cassandra.output.native.ssl.cipher.suites";
   
    public CassandraJobConf()
    {
        super();
    }
   
    public CassandraJobConf(Configuration conf)
    {
        super(conf);
    }

    private static final String SPARK_HADOOP_PREFIX = "spark.hadoop.";

   public static final Map<String, String> sparkPrefixedDseFileSystemProps = ImmutableMap.of(
           SPARK_HADOOP_PREFIX + FS_DSEFS_IMPL_PROPERTY, DSE_FILE_SYSTEM,
           SPARK_HADOOP_PREFIX + FS_CFS_IMPL_PROPERTY, CFS_FILE_SYSTEM,
           SPARK_HADOOP_PREFIX + FS_CFS_ARCHIVE_IMPL_PROPERTY, CFS_FILE_SYSTEM,
           SPARK_HADOOP_PREFIX + FS_DSEFS_AUTH_FACTORY_PROPERTY, DSEFS_CLIENT_AUTH_FACTORY
   );

   
   /**
    * Writes out a DSE specific hadoop configuration files
    */
   public static void writeDseHadoopConfig() 
   {	      
       writeDseHadoopConfig(ClientConfigurationFactory.getInternalClientConfiguration(), false);
   }

   /**
    * Writes out a DSE specific hadoop configuration files.
    *
    * @param forceUseDseFs whether to use DSEFS as the default file system even if it is not enabled
    */
   public static void writeDseHadoopConfig(ClientConfiguration config, boolean forceUseDseFs)
   {
   	deleteDseHadoopConfiguration();
       //Default dse mapred  properties.
       Map<String, String> dseCoreProperties = Maps.newHashMap();
       Map<String, String> dseMapredProperties = Maps.newHashMap();
       
       MapBuilder.putIfNotNull(dseCoreProperties, CASSANDRA_INPUT_PARTITIONER_CLASS_PROPERTY,
    		   config.getPartitionerClassName());    	   	
       MapBuilder.putIfNotNull(dseCoreProperties, CASSANDRA_OUTPUT_PARTITIONER_CLASS_PROPERTY, 
    		   config.getPartitionerClassName());
       
       if (forceUseDseFs || DseFsConfig.isEnabled()) {
           MapBuilder.putIfNotNull(dseCoreProperties, FS_DEFAULT_NAME_PROPERTY,
                   String.format("dsefs://%s/", config.getCassandraHost().getHostAddress()));
           MapBuilder.putIfNotNull(dseCoreProperties, FS_DEFAULTFS_PROPERTY,
                   String.format("dsefs://%s/", config.getCassandraHost().getHostAddress()));
       } else {
           MapBuilder.putIfNotNull(dseCoreProperties, FS_DEFAULT_NAME_PROPERTY,
                   String.format("cfs://%s/", config.getCassandraHost().getHostAddress()));
           MapBuilder.putIfNotNull(dseCoreProperties, FS_DEFAULTFS_PROPERTY,
                   String.format("cfs://%s/", config.getCassandraHost().getHostAddress()));
       }
       
       MapBuilder.putIfNotNull(dseCoreProperties, FS_CFS_IMPL_PROPERTY, CFS_FILE_SYSTEM);
       MapBuilder.putIfNotNull(dseCoreProperties, FS_CFS_ARCHIVE_IMPL_PROPERTY, CFS_FILE_SYSTEM);
       MapBuilder.putIfNotNull(dseCoreProperties, FS_DSEFS_IMPL_PROPERTY, DSE_FILE_SYSTEM);
       MapBuilder.putIfNotNull(dseCoreProperties, FS_DSEFS_AUTH_FACTORY_PROPERTY, DSEFS_CLIENT_AUTH_FACTORY);

       if (config.isKerberosDefaultScheme())
       {
            MapBuilder.putIfNotNull(dseCoreProperties, SECURITY_AUTHENTICATION_PROPERTY, "kerberos");
            MapBuilder.putIfNotNull(dseCoreProperties, SECURITY_AUTHORIZATION_PROPERTY, "true");
            MapBuilder.putIfNotNull(dseCoreProperties, DFS_PERMISSIONS_PROPERTY, "true");
       }
       
       if (config.isSslEnabled())
       {
       	MapBuilder.putIfNotNull(dseMapredProperties, INPUT_NATIVE_SSL_TRUST_STORE_PATH, 
       			config.getSslTruststorePath());
       	MapBuilder.putIfNotNull(dseMapredProperties, INPUT_NATIVE_SSL_TRUST_STORE_PASSWORD, 
       			config.getSslTruststorePassword());
       	MapBuilder.putIfNotNull(dseMapredProperties, INPUT_NATIVE_SSL_KEY_STORE_PATH, 
       			config.getSslKeystorePath());
       	MapBuilder.putIfNotNull(dseMapredProperties, INPUT_NATIVE_SSL_KEY_STORE_PASSWORD, 
       			config.getSslKeystorePassword());
       	MapBuilder.putIfNotNull(dseMapredProperties, INPUT_NATIVE_SSL_CIPHER_SUITES, 
       			StringUtils.join(config.getCipherSuites(), ","));
       	
       	MapBuilder.putIfNotNull(dseMapredProperties, OUTPUT_NATIVE_SSL_TRUST_STORE_PATH, 
       			config.getSslTruststorePath());
       	MapBuilder.putIfNotNull(dseMapredProperties, OUTPUT_NATIVE_SSL_TRUST_STORE_PASSWORD, 
       			config.getSslTruststorePassword());
       	MapBuilder.putIfNotNull(dseMapredProperties, OUTPUT_NATIVE_SSL_KEY_STORE_PATH, 
       			config.getSslKeystorePath());
       	MapBuilder.putIfNotNull(dseMapredProperties, OUTPUT_NATIVE_SSL_KEY_STORE_PASSWORD, 
       			config.getSslKeystorePassword());
       	MapBuilder.putIfNotNull(dseMapredProperties, OUTPUT_NATIVE_SSL_CIPHER_SUITES, 
       			StringUtils.join(config.getCipherSuites(), ","));       	
       }

       // dump all settings from ClientConfiguration into the DSE core configs
       dseCoreProperties.putAll(AbstractPropertyBasedClientConfiguration.configAsMap(config));

       try
       {
       	if (config.isKerberosEnabled()) {
       		MapBuilder.putIfNotNull(dseMapredProperties, RM_PRINCIPAL,
       				config.getDseServicePrincipal().asPattern());
       	}

           saveDseHadoopConfiguration(dseCoreProperties, dseMapredProperties, HadoopVersion.HADOOP2);
       }
       catch (IOException e)
       {
           throw new RuntimeException("Failed to save custom DSE Hadoop config", e);
       }
   }
   
   /**
    * Deletes dse hadoop configuration from ${HADOOP_CONF_DIR} and all other versions
    * so all the old entries determined from environment variables are resolved in the current context
    */
   private static void deleteDseHadoopConfiguration()
   {
   	try {   	
   		
           // delete dse *-default.xml configs for all hadoop versions
           for (HadoopVersion hadoopVersion : HadoopVersion.values()) {
               String confDir = DseUtil.getHadoopConfigDir(hadoopVersion);
               if (confDir == null)
                   throw new IOException("Hadoop conf directory not found. Please define $HADOOP_CONF_DIR variable pointing to it.");

               Files.deleteIfExists(Paths.get(confDir, DSE_CORE_DEFAULTS_XML));
               Files.deleteIfExists(Paths.get(confDir, DSE_MAPRED_DEFAULTS_XML));
           }
   	}
   	catch (IOException e)
   	{
   		throw new RuntimeException("Failed to delete previous DSE Hadoop configuration", e);
   	}
   }
   
   /**
    * Stores DSE properties in hadoop configuration files. The files are distinct
    * from the standard hadoop config files in order to avoid manual changes to
    * hadoop configuration.
    */
    private static void saveDseHadoopConfiguration(Map<String, String> dseCoreProperties, 
    		Map<String, String> dseMapredProperties, HadoopVersion hadoopVersion) throws IOException {
        
        String confDir = DseUtil.getHadoopConfigDir(hadoopVersion);
        if (confDir == null)
            throw new IOException("Hadoop conf directory not found. Please define $" + hadoopVersion.getEnvVar()
                    + " variable pointing to it.");

        logger.info("Generating default Hadoop configuration to: " + confDir);
        
        File dseCoreFile = new File(confDir, DSE_CORE_DEFAULTS_XML);
        File dseMapredFile = new File(confDir, DSE_MAPRED_DEFAULTS_XML);
   	 
        // save dse-core-default.xml
        saveConfiguration(dseCoreProperties, dseCoreFile, "core-site.xml");
        // save dse-mapred-default.xml
        saveConfiguration(dseMapredProperties, dseMapredFile, "mapred-site.xml");
    }


    /**
     * Saves properties to a given configuration file.
     *
     * @param properties the properties to be saved
     * @param file the destination configuration file
     * @param overrideFile the name of the configuration file which users can create to override settings in the file
     * @throws java.io.IOException an exception is thrown when the configuration file or its parent directory
     *         isn't writable
     */
    private static void saveConfiguration(Map<String, String> properties, File file, String overrideFile) throws IOException
    {   	 
        PrintWriter writer = null;
        try
        {
            if (!file.exists() && !file.getParentFile().canWrite())
                throw new IOException("Directory not writable: "+file.getParent());
               
            if (file.exists() && !file.canWrite())
                throw new IOException("File not writable: " + file);
            
            // properties
            writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file)));
            writer.println("<?xml version=\"1.0\"?>");
            writer.println();
            writer.println("<!--");
            writer.println("Autogenerated by DSE. Do not edit.");
            writer.println("You can override these properties in "+overrideFile);
            writer.println("-->");
            writer.println("<configuration>");
            
            List<String> keys = Lists.newArrayList(properties.keySet());
            Collections.sort(keys);
            for (String key : keys)
            {
                writer.println("  <property>");
                writer.println("    <name>"+StringEscapeUtils.escapeXml(key)+"</name>");
                writer.println("    <value>"+StringEscapeUtils.escapeXml(properties.get(key))+"</value>");
                writer.println("  </property>");
            }
            writer.println("</configuration>");
        }
        finally
        {
            IOUtils.closeQuietly(writer);
        }
    }

    @Override
    public String get(String name)
    {
        return get(name, null);
    }

    @Override
    public String get(String name, String defaultValue)
    {
        // System properties take precedence over the configured values.
        if (System.getProperty(name) != null)
            return System.getProperty(name);

        if (name.equals(INTERNAL_PROPERTY))
            return "true";

        return super.get(name, defaultValue);
    }

}
