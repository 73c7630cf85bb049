/*
 * Tests Thrift client transports: plain and SSL sockets from TClientSocketFactory against the
 * node's own Thrift server, and a DIGEST-MD5 SASL transport from THadoopClientTransportFactory
 * against a second Thrift server that the test starts itself. Every check opens a transport, calls
 * describe_version through a Cassandra client and closes it, so success means the expected version
 * string came back. The SSL test changes node-wide client encryption options and restarts the RPC
 * server, and in a finally block it turns encryption off and restarts again, because other tests
 * in this JVM use the same server.
 */
package com.datastax.bdp.transport.client;

import com.datastax.bdp.server.TestNode;
import com.datastax.bdp.transport.server.DigestAuthUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.sasl.AuthorizeCallback;

import org.apache.cassandra.config.DatabaseDescriptor;
import org.apache.cassandra.config.EncryptionOptions;
import org.apache.cassandra.service.StorageService;
import org.apache.cassandra.thrift.Cassandra;
import org.apache.cassandra.thrift.CassandraServer;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.security.token.Token;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSaslServerTransport;
import org.apache.thrift.transport.TServerSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.apache.thrift.transport.TTransportFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/**
 * Thrift client transports against the node's Thrift server, and DIGEST-MD5 against a small Thrift
 * server of the test's own (the node's has no SASL).
 */
public class ClientTransportTest
{
    /**
     * The value describe_version is expected to return from both servers.
     */
    private static final String VERSION = "20.1.0";
    /**
     * The server callback answers every password request with the Base64 text of these bytes; a
     * token made with the same bytes authenticates, and one made with other bytes does not.
     */
    private static final byte[] SECRET = "secret-1".getBytes();

    /**
     * Started once for the class and stopped after the last test.
     */
    private static TServer digestServer;
    /**
     * Read from the bound socket, since the operating system picks the port.
     */
    private static int digestPort;

    @BeforeClass
    public static void start() throws Exception
    {
        TestNode.start();
        TSaslServerTransport.Factory sasl = new TSaslServerTransport.Factory();
        // The quality of protection "auth" means authentication only, with no integrity or
        // encryption layer after the handshake.
        Map<String, String> props = Collections.singletonMap("javax.security.sasl.qop", "auth");
        // The handler accepts any user: it gives the same password for every PasswordCallback and
        // authorizes every AuthorizeCallback.
        sasl.addServerDefinition("DIGEST-MD5", null, "default", props, callbacks -> {
            for (Callback callback : callbacks)
            {
                if (callback instanceof PasswordCallback)
                    ((PasswordCallback) callback).setPassword(Base64.getEncoder().encodeToString(SECRET).toCharArray());
                else if (callback instanceof AuthorizeCallback)
                    ((AuthorizeCallback) callback).setAuthorized(true);
            }
        });
        // Port 0 lets the operating system pick a free port, which is read back on the next line
        // so clients know where to connect.
        TServerSocket socket = new TServerSocket(new InetSocketAddress("127.0.0.1", 0));
        digestPort = socket.getServerSocket().getLocalPort();
        // Requests are handled by a CassandraServer of the node running in this JVM, so
        // describe_version returns the same value as on the node's own server.
        digestServer = new TThreadPoolServer(new TThreadPoolServer.Args(socket)
                .processor(new Cassandra.Processor<>(new CassandraServer()))
                .transportFactory(new TTransportFactory()
                {
                    @Override
                    public TTransport getTransport(TTransport base)
                    {
                        // Frames sit on top of the SASL transport with a limit of 16 * 1024 * 1024
                        // = 16777216 bytes.
                        return new TFramedTransport(sasl.getTransport(base), 16 * 1024 * 1024);
                    }
                }));
        // serve() blocks until stop() is called, so it runs on a thread of its own.
        new Thread(digestServer::serve).start();
    }

    @AfterClass
    public static void stop()
    {
        digestServer.stop();
    }

    /**
     * Takes an already opened transport, calls describe_version over the binary protocol, and
     * closes the transport whether or not the call succeeds.
     */
    private static String describeVersion(TTransport transport) throws Exception
    {
        try
        {
            return new Cassandra.Client(new TBinaryProtocol(transport)).describe_version();
        }
        finally
        {
            transport.close();
        }
    }

    @Test
    public void plainSocketReachesTheNode() throws Exception
    {
        TClientSocketFactory factory = new TClientSocketFactory();
        // With SSL disabled in the options the factory opens a plain socket, wrapped in a framed
        // transport.
        factory.setOptions(Collections.singletonMap(TClientSocketFactory.SSL_ENABLED_KEY, "false"));
        assertEquals(VERSION, describeVersion(new TFramedTransport(factory.openSocket("127.0.0.1", TestNode.RPC_PORT))));
    }

    @Test
    public void sslSocketReachesTheNodeAndAMissingTruststoreIsReported() throws Exception
    {
        File store = new File("target/thrift-ssl.jks");
        File clientStore = new File("target/thrift-ssl.jceks");
        // Both stores are deleted first, because keytool fails when the alias already exists in a
        // store left by an earlier run.
        store.delete();
        clientStore.delete();
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        assertEquals(0, new ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-alias", "node", "-dname", "CN=127.0.0.1",
                "-keystore", store.getPath(), "-storetype", "JKS", "-storepass", "secret1", "-keypass", "secret1")
                .inheritIO().start().waitFor());
        // the client's copy is of another store type than JKS, named in its options
        assertEquals(0, new ProcessBuilder(keytool, "-importkeystore", "-srckeystore", store.getPath(), "-srcstorepass", "secret1",
                "-destkeystore", clientStore.getPath(), "-deststoretype", "JCEKS", "-deststorepass", "secret1")
                .inheritIO().start().waitFor());
        // The client's JCEKS copy serves as both key store and trust store; it holds the node's
        // own self-signed certificate, so the client trusts the node.
        Map<String, String> options = new HashMap<>();
        options.put(TClientSocketFactory.SSL_ENABLED_KEY, "true");
        options.put(TClientSocketFactory.SSL_KEYSTORE_PATH_KEY, clientStore.getPath());
        options.put(TClientSocketFactory.SSL_KEYSTORE_PASSWORD_KEY, "secret1");
        options.put(TClientSocketFactory.SSL_KEYSTORE_TYPE_KEY, "JCEKS");
        options.put(TClientSocketFactory.SSL_TRUSTSTORE_PATH_KEY, clientStore.getPath());
        options.put(TClientSocketFactory.SSL_TRUSTSTORE_PASSWORD_KEY, "secret1");
        options.put(TClientSocketFactory.SSL_TRUSTSTORE_TYPE_KEY, "JCEKS");
        options.put(TClientSocketFactory.SSL_PROTOCOL_KEY, "TLSv1.2");
        // The cipher suites are given as one comma-separated string with spaces after the commas.
        options.put(TClientSocketFactory.SSL_CIPHER_SUITES_KEY, "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256, TLS_RSA_WITH_AES_128_GCM_SHA256");

        // These options are changed in place, and the RPC server is restarted so that it picks
        // them up.
        EncryptionOptions.ClientEncryptionOptions encryption = DatabaseDescriptor.getClientEncryptionOptions();
        encryption.enabled = true;
        encryption.keystore = store.getPath();
        encryption.keystore_password = "secret1";
        StorageService.instance.stopRPCServer();
        StorageService.instance.startRPCServer();
        try
        {
            TClientSocketFactory factory = new TClientSocketFactory();
            factory.setOptions(options);
            assertEquals(VERSION, describeVersion(new TFramedTransport(factory.openSocket("127.0.0.1", TestNode.RPC_PORT))));

            // A trust store path that does not exist.
            options.put(TClientSocketFactory.SSL_TRUSTSTORE_PATH_KEY, "target/no-such.truststore");
            factory.setOptions(options);
            try
            {
                // Nothing listens on port 1; the FileNotFoundException, whose message is the path,
                // shows that the trust store is loaded before any connection attempt.
                factory.openSocket("127.0.0.1", 1);
                fail();
            }
            catch (FileNotFoundException e)
            {
                assertEquals("target/no-such.truststore", e.getMessage());
            }
        }
        finally
        {
            // Encryption is turned off and the server restarted even on failure, so later tests in
            // this JVM reach a plain server again.
            encryption.enabled = false;
            StorageService.instance.stopRPCServer();
            StorageService.instance.startRPCServer();
        }
    }

    /**
     * Builds a factory from a delegation token of the DigestAuthUtils kind, passed as its URL-safe
     * string, with identifier "ident-1", service "svc" and the given bytes as its password; the
     * configuration is empty.
     */
    private static THadoopClientTransportFactory digestFactory(byte[] secret) throws Exception
    {
        Token<?> token = new Token<>("ident-1".getBytes(), secret, DigestAuthUtils.TOKEN_KIND, new Text("svc"));
        return new THadoopClientTransportFactory(new MapBasedClientConfiguration(Collections.emptyMap(), ""), token.encodeToUrlString());
    }

    @Test
    public void delegationTokenOpensADigestTransport() throws Exception
    {
        // The token made with SECRET matches the server callback, so the handshake succeeds.
        assertEquals(VERSION, describeVersion(digestFactory(SECRET).openTransport("127.0.0.1", digestPort)));
        try
        {
            // With other bytes the DIGEST-MD5 handshake fails and openTransport throws a
            // TTransportException.
            digestFactory("wrong".getBytes()).openTransport("127.0.0.1", digestPort);
            fail();
        }
        catch (TTransportException expected)
        {
        }
        // Without a token string the factory reports that it is not enabled.
        assertFalse(new THadoopClientTransportFactory(new MapBasedClientConfiguration(Collections.emptyMap(), "")).isEnabled());
    }
}
