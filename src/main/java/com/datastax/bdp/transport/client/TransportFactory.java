package com.datastax.bdp.transport.client;

import java.util.Map;
import java.util.Set;

import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;

/**
 * Opens client Thrift transports of one kind (for instance authenticated by a delegation token).
 * A client uses the first factory that is enabled, that is, whose credentials are available.
 */
public interface TransportFactory
{
    TTransport openTransport(String hostname, int port) throws Exception;

    TTransport openTransport(TSocket socket) throws Exception;

    void setOptions(Map<String, String> options);

    Set<String> supportedOptions();

    boolean isEnabled();
}
