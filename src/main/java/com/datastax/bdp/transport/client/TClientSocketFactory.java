/*
 * Opens Thrift client sockets, either plain or over SSL. Settings start from field defaults and
 * are overridden through setOptions from a flat string map keyed by the constants below.
 * openSocket picks the plain or SSL path, and the SSL path builds Thrift SSL parameters from the
 * key store, trust store, protocol and cipher suites. Every socket returned by openSocket is open.
 * The framed transport size is only stored here and read back by its getter.
 */
package com.datastax.bdp.transport.client;

import com.datastax.bdp.transport.common.OptionReader;
import com.datastax.dse.byos.shade.com.google.common.collect.Sets;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.thrift.transport.TSSLTransportFactory;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;

public class TClientSocketFactory {

    /**
     * Option keys read by setOptions and reported by supportedOptions.
     */
    public static final String SSL_ENABLED_KEY = "ssl.enabled";
    public static final String SSL_KEYSTORE_PATH_KEY = "ssl.keystore";
    public static final String SSL_KEYSTORE_PASSWORD_KEY = "ssl.keystore.password";
    public static final String SSL_KEYSTORE_TYPE_KEY = "ssl.keystore.type";
    public static final String SSL_TRUSTSTORE_PATH_KEY = "ssl.truststore";
    public static final String SSL_TRUSTSTORE_PASSWORD_KEY = "ssl.truststore.password";
    public static final String SSL_TRUSTSTORE_TYPE_KEY = "ssl.truststore.type";
    public static final String SSL_PROTOCOL_KEY = "ssl.protocol";
    public static final String SSL_CLIENT_TIMEOUT_KEY = "ssl.client.timeout";
    public static final String SSL_CIPHER_SUITES_KEY = "ssl.cipher.suites";
    public static final String THRIFT_FRAMED_TRANSPORT_SIZE_IN_MB = "cassandra.thrift.framed.size_mb";

    /**
     * Defaults in effect until setOptions overrides them; the SSL fields only matter when a socket
     * is opened with SSL.
     */
    private boolean sslEnabled = false;
    private String keystorePath = "resource/dse/conf/.keystore";
    private String keystorePassword = "solr";
    private String keystoreType = "JKS";
    private String truststorePath = "resource/dse/conf/.truststore";
    private String truststorePassword = "solr";
    private String truststoreType = "JKS";
    private String sslProtocol = "SSL";
    private String[] cipherSuites = {"TLS_RSA_WITH_AES_128_CBC_SHA","TLS_RSA_WITH_AES_256_CBC_SHA"};
    /**
     * Only the SSL path passes this timeout to the socket; plain sockets are created without it.
     */
    private int clientTimeout = 0;

    /**
     * Frame size in megabytes; this class only stores it and exposes it through
     * getThriftFramedTransportSizeMb.
     */
    private int thriftFramedTransportSizeMb = 16;

    public TClientSocketFactory()
    {
    }

    /**
     * Each read passes the field's current value as its fallback, so keys missing from the map
     * keep what the defaults or an earlier call set, and a second call layers on top of the first.
     */
    public void setOptions(Map<String, String> options) {
        OptionReader reader = new OptionReader(options);
        this.sslEnabled = reader.getBoolean(SSL_ENABLED_KEY, this.sslEnabled);
        this.keystorePath = reader.getString(SSL_KEYSTORE_PATH_KEY, this.keystorePath);
        this.keystorePassword = reader.getString(SSL_KEYSTORE_PASSWORD_KEY, this.keystorePassword);
        this.keystoreType = reader.getString(SSL_KEYSTORE_TYPE_KEY, this.keystoreType);
        this.truststorePath = reader.getString(SSL_TRUSTSTORE_PATH_KEY, this.truststorePath);
        this.truststorePassword = reader.getString(SSL_TRUSTSTORE_PASSWORD_KEY, this.truststorePassword);
        this.truststoreType = reader.getString(SSL_TRUSTSTORE_TYPE_KEY, this.truststoreType);
        this.sslProtocol = reader.getString(SSL_PROTOCOL_KEY, this.sslProtocol);
        this.clientTimeout = reader.getInteger(SSL_CLIENT_TIMEOUT_KEY, this.clientTimeout);
        this.cipherSuites = reader.getStrings(SSL_CIPHER_SUITES_KEY, this.cipherSuites);
        this.thriftFramedTransportSizeMb = reader.getInteger(THRIFT_FRAMED_TRANSPORT_SIZE_IN_MB, thriftFramedTransportSizeMb);
    }

    public Set<String> supportedOptions() {
        return Sets.newHashSet(
                SSL_ENABLED_KEY,
                SSL_KEYSTORE_PATH_KEY,
                SSL_KEYSTORE_PASSWORD_KEY,
                SSL_KEYSTORE_TYPE_KEY,
                SSL_TRUSTSTORE_PATH_KEY,
                SSL_TRUSTSTORE_PASSWORD_KEY,
                SSL_TRUSTSTORE_TYPE_KEY,
                SSL_PROTOCOL_KEY,
                SSL_CLIENT_TIMEOUT_KEY,
                SSL_CIPHER_SUITES_KEY,
                THRIFT_FRAMED_TRANSPORT_SIZE_IN_MB);
    }

    /**
     * Uses the SSL setting configured through setOptions.
     */
    public TSocket openSocket(String host, int port) throws TTransportException, IOException {
        return openSocket(host, port, sslEnabled);
    }

    /**
     * The sslEnabled parameter shadows the field, so a caller can choose plain or SSL for one
     * socket without changing the factory's setting.
     */
    public TSocket openSocket(String host, int port, boolean sslEnabled) throws TTransportException, IOException {
        TSocket result = sslEnabled
                ? getSSLSocket(host, port)
                : getPlainSocket(host, port);

        // open is called only when needed, because the SSL path can hand back a socket that is
        // already connected while the plain path does not.
        if (!result.isOpen())
            result.open();

        return result;
    }

    private TSocket getSSLSocket(String host, int port) throws TTransportException, IOException {
        // Paths are checked before any SSL setup, so a missing file fails at once with a
        // FileNotFoundException naming the path; a null key store path skips its check.
        if (keystorePath != null && !new File(keystorePath).exists())
                throw new FileNotFoundException(keystorePath);
        if (!new File(truststorePath).exists())
                throw new FileNotFoundException(truststorePath);

        TSSLTransportFactory.TSSLTransportParameters params = new TSSLTransportFactory.TSSLTransportParameters(sslProtocol, cipherSuites);
        // With no key store path, no client key store is set, and only the trust store is used.
        if (keystorePath != null) {
            params.setKeyStore(keystorePath, keystorePassword, null, keystoreType);
        }
        params.setTrustStore(truststorePath, truststorePassword, null, truststoreType);

        return TSSLTransportFactory.getClientSocket(host, port, this.clientTimeout, params);
    }

    /**
     * Created unconnected; openSocket opens it.
     */
    private TSocket getPlainSocket(String host, int port) {
        return new TSocket(host, port);
    }

    public boolean isSslEnabled() {
        return this.sslEnabled;
    }

    public Integer getThriftFramedTransportSizeMb()
    {
        return thriftFramedTransportSizeMb;
    }
}
