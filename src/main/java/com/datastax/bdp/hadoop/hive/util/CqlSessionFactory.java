/*
 * Builds DataStax driver Cluster and Session objects from a host, port, credentials and a Hadoop
 * Configuration. The cluster is built with one contact point, no compression and zero refresh
 * windows. Native-protocol SSL is added only when the configuration names a truststore path and
 * password; the JKS truststore and optional keystore are loaded into an SSLContext. The auth
 * provider comes from a class configured under the input auth-provider key, or otherwise from
 * DseConnectionUtil using the given credentials.
 */
package com.datastax.bdp.hadoop.hive.util;

import com.datastax.bdp.transport.client.HadoopBasedClientConfiguration;
import com.datastax.bdp.util.DseConnectionUtil;
import com.datastax.driver.core.AuthProvider;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.JdkSSLOptions;
import com.datastax.driver.core.ProtocolOptions;
import com.datastax.driver.core.QueryOptions;
import com.datastax.driver.core.SSLOptions;
import com.datastax.driver.core.Session;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Optional;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;

import static com.datastax.bdp.hadoop.mapred.CassandraJobConf.CASSANDRA_INPUT_NATIVE_AUTH_PROVIDER;
import static com.datastax.bdp.hadoop.mapred.CassandraJobConf.INPUT_NATIVE_SSL_CIPHER_SUITES;
import static com.datastax.bdp.hadoop.mapred.CassandraJobConf.INPUT_NATIVE_SSL_KEY_STORE_PASSWORD;
import static com.datastax.bdp.hadoop.mapred.CassandraJobConf.INPUT_NATIVE_SSL_KEY_STORE_PATH;
import static com.datastax.bdp.hadoop.mapred.CassandraJobConf.INPUT_NATIVE_SSL_TRUST_STORE_PASSWORD;
import static com.datastax.bdp.hadoop.mapred.CassandraJobConf.INPUT_NATIVE_SSL_TRUST_STORE_PATH;
import static java.util.Optional.empty;
import static java.util.Optional.of;
import static java.util.Optional.ofNullable;

/**
 * Factory for Cql session
 * 
 */
public class CqlSessionFactory {

	/**
	 * Returns un-initialized Cql Cluster object
	 *  
	 * @param host DSE hostname or ip address
	 * @param port CQL port
	 * @param userName Username for authentication
	 * @param password Password for authentication
	 * @param properties Configuration properties
	 * @return Cluster object
	 */
	public static Cluster getCqlCluster(String host, int port, String userName, String password, Configuration properties) {
        // One contact point is given; the port applies to it. The node, node list and schema
        // refresh windows are all set to zero milliseconds.
        Cluster.Builder builder = Cluster.builder()
                .addContactPoint(host)
                .withPort(port)
                .withCompression(ProtocolOptions.Compression.NONE)
                .withQueryOptions(new QueryOptions().setRefreshNodeIntervalMillis(0)
                        .setRefreshNodeListIntervalMillis(0)
                        .setRefreshSchemaIntervalMillis(0));

		// SSL is configured only when getSSLOptions returns a value, so a configuration without
		// truststore settings yields a plain connection.
		getSSLOptions(properties)
				.ifPresent(builder::withSSL);


		// Hadoop's getInstances creates one object per class listed under the key, and only the
		// first is used. With none listed, blank or whitespace-only credentials are trimmed to
		// null, so they become empty Optionals rather than empty strings.
		AuthProvider authProvider = properties.getInstances(CASSANDRA_INPUT_NATIVE_AUTH_PROVIDER,
				AuthProvider.class)
				.stream()
				.findFirst()
				.orElseGet(() -> DseConnectionUtil.getAuthProvider(
						Optional.ofNullable(StringUtils.trimToNull(userName)),
						Optional.ofNullable(StringUtils.trimToNull(password)),
						empty(),
						new HadoopBasedClientConfiguration(properties)));
		builder.withAuthProvider(authProvider);
		return builder.build();
	}

	/**
	 * Returns initialized CQL session
	 * @param host DSE hostname or ip address
	 * @param port CQL port
	 * @param userName Username for authentication
	 * @param password Password for authentication
	 * @param properties Configuration properties
	 * @return Session object
	 */
	public static Session getCqlSession(String host, int port, String userName, String password, Configuration properties) {
		// connect() initializes the cluster built above before returning the session.
		return getCqlCluster(host, port, userName, password, properties).connect();
	}


    private static Optional<SSLOptions> getSSLOptions(Configuration conf) {
		// A null configuration means no SSL rather than an exception.
		if (conf == null) return empty();

		Optional<String> truststorePath = getNativeSSLTruststorePath(conf);
		Optional<String> keystorePath = getNativeSSLKeystorePath(conf);
		Optional<String> truststorePassword = getNativeSSLTruststorePassword(conf);
		Optional<String> keystorePassword = getNativeSSLKeystorePassword(conf);
		Optional<String> cipherSuites = getNativeSSLCipherSuites(conf);

		// Both truststore path and password are required; keystore settings alone do not turn SSL
		// on. For example, a path with no password returns empty.
		if (truststorePath.isPresent() && truststorePassword.isPresent()) {
			SSLContext context;
			try {
				// Absent keystore values become null, which getSSLContext reads as no client key
				// material.
				context = getSSLContext(
                        truststorePath.orElse(null),
						truststorePassword.orElse(null),
						keystorePath.orElse(null),
						keystorePassword.orElse(null));
			} catch (UnrecoverableKeyException | KeyManagementException | NoSuchAlgorithmException | KeyStoreException | CertificateException | IOException e) {
				// Checked security and IO failures are rethrown unchecked, so neither caller
				// declares them.
				throw new RuntimeException(e);
			}

			JdkSSLOptions.Builder builder = JdkSSLOptions.builder();
			// Suites are split on commas only, matching the comma-joined value CassandraJobConf
			// writes; "A,B" becomes ["A", "B"], and surrounding spaces are kept.
			cipherSuites.ifPresent(s -> builder.withCipherSuites(s.split(",")));
			return of(builder.withSSLContext(context).build());
		}

		return Optional.empty();
	}


	/**
	 * Loads the truststore and optional keystore as JKS and returns an SSLContext initialized with
	 * them.
	 */
	private static SSLContext getSSLContext(String truststorePath, String truststorePassword, String keystorePath, String keystorePassword)
			throws NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException, UnrecoverableKeyException, KeyManagementException {

		// Streams start null so the finally block can close whichever ones were opened.
		FileInputStream tsf = null;
		FileInputStream ksf = null;
		SSLContext ctx = null;

		try {
			ctx = SSLContext.getInstance("SSL");

			tsf = new FileInputStream(truststorePath);
			KeyStore ts = KeyStore.getInstance("JKS");
			// The truststore password is not null-checked here, because getSSLOptions only calls
			// this when it is present.
			ts.load(tsf, truststorePassword.toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ts);

			KeyManagerFactory kmf = null;

			if (keystorePath != null) {
				ksf = new FileInputStream(keystorePath);
				KeyStore ks = KeyStore.getInstance("JKS");
				// With a null password, KeyStore.load skips the integrity check; the same nullable
				// password is then used to recover keys.
				ks.load(ksf, keystorePassword != null ? keystorePassword.toCharArray() : null);
				kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(ks, keystorePassword != null ? keystorePassword.toCharArray() : null);
			}
			// Null key managers mean no client certificate is offered, while the trust managers
			// still verify the server.
			ctx.init(kmf != null ? kmf.getKeyManagers() : null, tmf.getTrustManagers(), new SecureRandom());
		} finally {
			// Both streams are closed even when loading fails; closeQuietly accepts null, so an
			// unopened keystore stream is fine.
			IOUtils.closeQuietly(tsf);
			IOUtils.closeQuietly(ksf);
		}
		return ctx;
	}

	/**
	 * Each accessor reads one input-side SSL key; output-side keys are not consulted here.
	 */
	private static Optional<String> getNativeSSLTruststorePath(Configuration conf) {
		return getStringSetting(INPUT_NATIVE_SSL_TRUST_STORE_PATH, conf);
	}

	private static Optional<String> getNativeSSLKeystorePath(Configuration conf) {
		return getStringSetting(INPUT_NATIVE_SSL_KEY_STORE_PATH, conf);
	}

	private static Optional<String> getNativeSSLKeystorePassword(Configuration conf) {
		return getStringSetting(INPUT_NATIVE_SSL_KEY_STORE_PASSWORD, conf);
	}

	private static Optional<String> getNativeSSLTruststorePassword(Configuration conf) {
		return getStringSetting(INPUT_NATIVE_SSL_TRUST_STORE_PASSWORD, conf);
	}

	private static Optional<String> getNativeSSLCipherSuites(Configuration conf) {
		return getStringSetting(INPUT_NATIVE_SSL_CIPHER_SUITES, conf);
	}

	private static Optional<String> getStringSetting(final String parameter, Configuration conf) {
		// An unset key gives empty. Values are returned untrimmed.
		return ofNullable(conf.get(parameter));
	}
}
