package org.apache.cassandra.io.compress;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for the buffer pool that only the maker's fork of the database has: a small pool of
 * buffers per BufferType. allocate hands out a cleared buffer of at least the size asked for,
 * recycle takes one back.
 */
public class BufferRecycler
{
    public static final BufferRecycler instance = new BufferRecycler();

    private static final int MAX_POOLED = 32;

    private final Map<BufferType, Deque<ByteBuffer>> pools = new EnumMap<>(BufferType.class);

    private BufferRecycler()
    {
        for (BufferType type : BufferType.values())
            pools.put(type, new ArrayDeque<>());
    }

    public synchronized ByteBuffer allocate(int size, BufferType type)
    {
        Deque<ByteBuffer> pool = pools.get(type);
        for (ByteBuffer buffer : pool)
        {
            if (buffer.capacity() >= size)
            {
                pool.remove(buffer);
                buffer.clear();
                return buffer;
            }
        }
        return type.allocate(size);
    }

    public synchronized void recycle(ByteBuffer buffer)
    {
        Deque<ByteBuffer> pool = pools.get(BufferType.typeOf(buffer));
        if (pool.size() < MAX_POOLED)
            pool.push(buffer);
    }
}
