/*
 * Placeholder transport factory that reports itself disabled, accepts no options and refuses to
 * open any transport.
 */
package com.datastax.bdp.transport.client;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransport;

public class DummyTransportFactory implements TransportFactory
{

    public boolean isEnabled()
    {
        return false;
    }

    public TTransport openTransport(TSocket socket)
    {
        // An AssertionError is an Error, not an Exception, so callers that catch Exception around
        // openTransport will not absorb it.
        throw new AssertionError("Tried to use a dummy transport factory");
    }

    public TTransport openTransport(String hostname, int port)
    {
        throw new AssertionError("Tried to use a dummy transport factory");
    }

    public void setOptions(Map<String, String> options)
    {

    }

    public Set<String> supportedOptions()
    {
        return Collections.emptySet();
    }

}
