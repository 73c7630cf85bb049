/*
 * Opens Thrift client transports authenticated with SASL DIGEST-MD5 using a delegation token. A
 * socket is opened plain or with SSL through an owned TClientSocketFactory, then wrapped in a SASL
 * client transport and, on top of that, a framed transport. The token comes from the current UGI
 * first and otherwise from an encoded token string passed to the constructor. setOptions
 * configures both the socket factory and the SASL properties, so it must be called before opening
 * to take effect.
 */
package com.datastax.bdp.transport.client;

import com.datastax.bdp.config.ClientConfiguration;
import com.datastax.bdp.config.ClientConfigurationFactory;
import com.datastax.bdp.transport.common.SaslProperties;
import com.datastax.bdp.transport.server.DigestAuthUtils;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.hadoop.security.token.Token;
import org.apache.hadoop.security.token.TokenIdentifier;
import org.apache.thrift.transport.TFramedTransport;
import org.apache.thrift.transport.TSaslClientTransport;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class THadoopClientTransportFactory implements TransportFactory {

    private final static Logger logger = LoggerFactory.getLogger(THadoopClientTransportFactory.class);
    /**
     * openTransport(hostname, port) connects through this factory, and setOptions forwards the
     * options to it.
     */
    private final TClientSocketFactory socketFactory = new TClientSocketFactory();
    private final Map<String, String> saslProperties;
    private final ClientConfiguration clientConfiguration;
    /**
     * Fallback token string; with null, only a token from the UGI can be used.
     */
    private final String encodedToken;

    public THadoopClientTransportFactory() {
        this(ClientConfigurationFactory.getClientConfiguration());
    }

    public THadoopClientTransportFactory(ClientConfiguration clientConf) {
        this(clientConf, null);
    }

    /**
     * saslProperties starts from the defaults for this configuration and is extended in place by
     * setOptions.
     */
    public THadoopClientTransportFactory(ClientConfiguration clientConf, String encodedToken) {
        saslProperties = SaslProperties.defaultProperties(clientConf);
        clientConfiguration = clientConf;
        this.encodedToken = encodedToken;
    }

    @Override
    public TTransport openTransport(String hostname, int port) throws Exception {
        return openTransport(socketFactory.openSocket(hostname, port));
    }

    @Override
    public TTransport openTransport(TSocket socket) throws Exception
    {
        try
        {

            // A socket from openSocket is already open, but one passed in by a caller may not be,
            // and SASL negotiation needs a connected stream.
            if(!socket.isOpen())
                socket.open();

            if (logger.isDebugEnabled())
                logger.debug("Opening digest transport to: " + socket.getSocket().getInetAddress().getHostAddress() + ":" + socket.getSocket().getPort() );

            // A token from the current UGI takes precedence.
            Optional<Token<? extends TokenIdentifier>> token = DigestAuthUtils.getCassandraTokenFromUGI();

            // The encoded string is decoded only when the UGI holds no token; ofNullable turns a
            // null result into an empty Optional.
            if(!token.isPresent() && encodedToken != null)
                token = Optional.ofNullable(DigestAuthUtils.getTokenFromTokenString(encodedToken));

            TTransport saslTransport = new TSaslClientTransport("DIGEST-MD5",
                                                                null,
                                                                null,
                                                                "default",
                                                                saslProperties,
                                                                new SaslClientDigestCallbackHandler(token.get()),
                                                                socket);

            saslTransport.open();

            if (logger.isDebugEnabled())
                logger.debug("Digest transport opened successfully to: " + socket.getSocket().getInetAddress().getHostAddress() + ":" + socket.getSocket().getPort() );

            // Framing sits on top of SASL, so each frame passes through the negotiated layer; the
            // frame size comes from the client configuration, not from the socket factory's
            // option.
            return new TFramedTransport(saslTransport,
                                        clientConfiguration.getThriftFramedTransportSize());
        }
        catch (IOException e)
        {
            // I/O failures during open or negotiation become a TTransportException with the cause
            // attached; other exceptions pass through as thrown.
            throw new TTransportException("Failed to open secure transport using DIGEST", e);
        }
    }

    @Override
    public void setOptions(Map<String, String> options) {
        socketFactory.setOptions(options);
        SaslProperties.copyProperties(options, saslProperties);
    }

    @Override
    public Set<String> supportedOptions() {
        return socketFactory.supportedOptions();
    }

    @Override
    public boolean isEnabled() {
        // Checks the same two token sources that openTransport draws from.
        return DigestAuthUtils.getCassandraTokenFromUGI().isPresent() || encodedToken != null;
    }
}
