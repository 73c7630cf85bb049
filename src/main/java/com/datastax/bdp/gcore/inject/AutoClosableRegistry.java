package com.datastax.bdp.gcore.inject;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Collects what must be closed together; close closes them in the reverse order of addition.
 */
public class AutoClosableRegistry implements AutoCloseable
{
    private final Deque<AutoCloseable> closeables = new ArrayDeque<>();

    public synchronized void add(AutoCloseable closeable)
    {
        closeables.push(closeable);
    }

    /**
     * Closes everything, even when one fails; the first failure is thrown with the later ones
     * suppressed.
     */
    @Override
    public synchronized void close() throws Exception
    {
        Exception failure = null;
        while (!closeables.isEmpty())
        {
            try
            {
                closeables.pop().close();
            }
            catch (Exception e)
            {
                if (failure == null)
                    failure = e;
                else
                    failure.addSuppressed(e);
            }
        }
        if (failure != null)
            throw failure;
    }
}
