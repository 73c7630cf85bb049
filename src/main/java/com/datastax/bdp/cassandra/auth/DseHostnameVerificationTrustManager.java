package com.datastax.bdp.cassandra.auth;

import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.annotation.Nullable;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;

/**
 * Trust manager that checks the leaf certificate of a peer's chain against each of the
 * configured hostnames, optionally followed by the checks of a delegate trust manager.
 */
public class DseHostnameVerificationTrustManager extends X509ExtendedTrustManager
{
    private static final DefaultHostnameVerifier hostnameVerifier = new DefaultHostnameVerifier();

    static final String INVALID_HOSTNAME_MESSAGE_TEMPLATE = "Hostname %s does not match with " +
                                                            "the subject alternative names " +
                                                            "or the common name of the server certificate.";

    /**
     * Null when only hostname checks are wanted.
     */
    private X509ExtendedTrustManager delegateManager;

    private String[] hostnames;

    /**
     * Return a trust manager that only verifies the certificate against the hostnames.
     * @param hostnames hostnames the leaf certificate must match.
     */
    public DseHostnameVerificationTrustManager(String... hostnames)
    {
        this.hostnames = hostnames;
    }

    /**
     * Return a trust manager that verifies the hostnames and then delegates to the provided
     * {@code X509ExtendedTrustManager}.
     *
     * @param delegate optional delegate trust manager to delegate the verification of the trust chain to.
     *                 Can be {@code null}, in which case only verifications based on the hostname is performed.
     *                 When it is not {@code null}, then the hostname verification is performed in addition to the
     *                 certificate chain validation performed by the delegate trust manager.
     * @param hostnames hostnames the leaf certificate must match.
     */
    public DseHostnameVerificationTrustManager(@Nullable X509ExtendedTrustManager delegate, String... hostnames)
    {
        this(hostnames);
        this.delegateManager = delegate;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException
    {
        // The hostname check runs before the delegate, so a mismatch rejects the peer before any
        // chain validation. Every overload below follows the same order.
        verifyCertificate(chain);
        if (delegateManager != null)
            delegateManager.checkClientTrusted(chain, authType, socket);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException
    {
        verifyCertificate(chain);
        if (delegateManager != null)
            delegateManager.checkServerTrusted(chain, authType, socket);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException
    {
        verifyCertificate(chain);
        if (delegateManager != null)
            delegateManager.checkClientTrusted(chain, authType, engine);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException
    {
        verifyCertificate(chain);
        if (delegateManager != null)
            delegateManager.checkServerTrusted(chain, authType, engine);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        verifyCertificate(chain);
        if (delegateManager != null)
            delegateManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        verifyCertificate(chain);
        if (delegateManager != null)
            delegateManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
        // Without a delegate no issuers are advertised, and an empty array is returned rather than
        // null.
        return delegateManager != null
               ? delegateManager.getAcceptedIssuers()
               : new X509Certificate[0];
    }

    private void verifyCertificate(X509Certificate[] certChain) throws CertificateException
    {
        // Rejected here so that reading certChain[0] cannot throw an unchecked exception.
        if (certChain == null || certChain.length == 0)
            throw new CertificateException("null or zero-length certificate chain");


        // Every configured hostname must match the leaf certificate, and one mismatch rejects the
        // chain. With an empty hostname list no name is checked, so only the null or empty chain
        // test applies.
        for (String hostname : hostnames)
        {
          try
          {
            // Only the leaf at index 0 is matched here; the rest of the chain is left to the
            // delegate, if any.
            hostnameVerifier.verify(hostname, certChain[0]);
          }
          catch (Exception ex)
          {
              // Any failure from the verifier, not only a name mismatch, becomes a
              // CertificateException naming the hostname and keeping the cause.
              throw new CertificateException(String.format(INVALID_HOSTNAME_MESSAGE_TEMPLATE, hostname), ex);
          }
        }
    }
}
