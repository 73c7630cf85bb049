/*
 * Stand-in for the client driver's JDK-based SSL options (the driver can't be had here).
 */
package com.datastax.driver.core;

import java.io.IOException;
import java.net.Socket;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * Opens a handshaken socket where the driver makes a Netty SSL handler; an unset context stays
 * null here, not the JVM default.
 */
public class JdkSSLOptions implements SSLOptions {
    private final SSLContext context;
    private final String[] cipherSuites;

    private JdkSSLOptions(SSLContext context, String[] cipherSuites) {
        this.context = context;
        this.cipherSuites = cipherSuites;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Socket newSocket(String host, int port) throws IOException {
        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(host, port);
        if (cipherSuites != null) {
            socket.setEnabledCipherSuites(cipherSuites);
        }
        socket.startHandshake();
        return socket;
    }

    public static class Builder {
        private SSLContext context;
        private String[] cipherSuites;

        public Builder withSSLContext(SSLContext context) {
            this.context = context;
            return this;
        }

        public Builder withCipherSuites(String[] cipherSuites) {
            this.cipherSuites = cipherSuites;
            return this;
        }

        public JdkSSLOptions build() {
            return new JdkSSLOptions(context, cipherSuites);
        }
    }
}
