/*
 * Checks that DseHostnameVerificationTrustManager accepts a server chain only when its certificate
 * matches the expected host. keytool generates a PKCS12 keystore under target, and its one
 * certificate is read back as a single-element chain. That chain is then checked against a
 * matching host, against a different host, and through a manager that wraps the JDK's default
 * trust manager; an empty chain is checked as well.
 */
package com.datastax.bdp.cassandra.auth;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class DseHostnameVerificationTrustManagerTest
{
    /**
     * Passes when checkServerTrusted throws CertificateException; a null message skips the message
     * check, as in the last call of the test, where the refusal's text is not the manager's own.
     */
    private static void assertRefused(DseHostnameVerificationTrustManager manager, X509Certificate[] chain, String message)
    {
        try
        {
            manager.checkServerTrusted(chain, "RSA");
            fail("chain accepted");
        }
        catch (CertificateException e)
        {
            if (message != null)
                assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void checksThePeerHostname() throws Exception
    {
        // a self-signed certificate for localhost, made by the JDK's keytool
        File keystore = new File("target/localhost-" + System.nanoTime() + ".p12");
        // The nanoTime file name keeps reruns from finding an existing keystore, and waitFor
        // returns keytool's exit status, so a key pair that wasn't made fails the test here.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keystore.getPath(),
                                           "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "localhost", "-keyalg", "RSA",
                                           "-dname", "CN=localhost", "-ext", "SAN=dns:localhost").inheritIO().start().waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore))
        {
            store.load(in, "changeit".toCharArray());
        }
        X509Certificate[] chain = { (X509Certificate) store.getCertificate("localhost") };

        new DseHostnameVerificationTrustManager("localhost").checkServerTrusted(chain, "RSA");
        assertRefused(new DseHostnameVerificationTrustManager("ldap.example.org"), chain,
                      String.format(DseHostnameVerificationTrustManager.INVALID_HOSTNAME_MESSAGE_TEMPLATE, "ldap.example.org"));
        assertRefused(new DseHostnameVerificationTrustManager("localhost"), new X509Certificate[0], "null or zero-length certificate chain");

        // the JDK's default trust store does not hold this self-signed certificate
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialising the factory with a null KeyStore selects the JDK's default trust store.
        factory.init((KeyStore) null);
        assertRefused(new DseHostnameVerificationTrustManager((X509ExtendedTrustManager) factory.getTrustManagers()[0], "localhost"), chain, null);
    }
}
