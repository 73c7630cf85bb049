/*
 * Holds a CFS inode's metadata (owner, group, permissions, file type, block size, compression flag
 * and modification time) and converts it to and from bytes. serialize writes the fields in a fixed
 * order, and deserialize must read them back in that same order. mtime and firstSave are never
 * written. deserialize takes the modification time from its ts argument instead. Records that end
 * before the block size or compression flag still load, because the missing fields fall back to
 * defaults.
 */
package com.datastax.bdp.hadoop.cfs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.apache.hadoop.fs.permission.FsPermission;

/**
 * INode metadata:
 *   - user
 *   - group
 *   - permissions
 *   - filetype
 *
 */
public class INodeHeader {
    // Note: Do not change order of enum's elements! Ordinals are used in serialization
    enum FileType { DIRECTORY, FILE }

    /**
     * Cached once, so deserialize can map the stored ordinal byte back to a constant without
     * calling values() on each read.
     */
    public static final FileType[] FILE_TYPES = FileType.values();

    public final FileType fileType;
    public final String user;
    public final String group;
    public final FsPermission perms;
    public final long blockSize;
    /**
     * Not part of the serialized form; deserialize sets it from the ts argument.
     */
    public long mtime = 0; //explicit mtime, 0 if not supplied

    public final boolean compressed;

    /**
     * Not serialized and left true by every constructor, so headers built by deserialize also
     * start with true.
     */
    public boolean firstSave = true; //Indicates if this INode has not been saved yet.

    public INodeHeader(String user, String group, FsPermission perms,
                       FileType fileType, long blockSize) {
        // Shorter constructors default mtime to 0 and compressed to true.
        this(user, group, perms, fileType, blockSize, 0, true);
    }

    public INodeHeader(String user, String group, FsPermission perms,
                       FileType fileType, long blockSize, long mtime) {
        this(user, group, perms, fileType, blockSize, mtime, true);
    }

    public INodeHeader(String user, String group, FsPermission perms,
                       FileType fileType, long blockSize, long mtime, boolean compressed) {
        this.user = user;
        this.group = group;
        this.perms = perms;
        this.fileType = fileType;
        this.blockSize = blockSize;
        this.mtime = mtime;
        this.compressed = compressed;
    }

    public FileType getFileType() {
        return fileType;
    }

    public boolean isDirectory() {
        return fileType == FileType.DIRECTORY;
    }

    public boolean isFile() {
        return fileType == FileType.FILE;
    }

    public long getBlockSize() {
        return blockSize;
    }

    /**
     * Serialize INodeHeader
     */
    public ByteBuffer serialize() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        // User
        byte[] userBytes = user.getBytes();
        // The int length prefix tells deserialize how many bytes to read back. getBytes() and new
        // String() both use the platform default charset, so both sides must run with the same
        // one.
        out.writeInt(userBytes.length);
        out.write(userBytes);

        // Group
        byte[] groupBytes = group.getBytes();
        out.writeInt(groupBytes.length);
        out.write(groupBytes);

        // Permissions
        out.writeShort(perms.toShort());

        // FileType
        out.writeByte(fileType.ordinal());

        // blockSize
        out.writeLong(blockSize);

        // Written last, after blockSize, because deserialize reads these trailing fields as
        // optional in this order.
        out.writeBoolean(compressed);

        out.close();

        // The size is 20 bytes plus the user and group byte lengths, so user "hdfs" with group
        // "hdfs" gives 28 bytes.
        return ByteBuffer.wrap(bytes.toByteArray());
    }

    /**
     * Deserialize INodeHeader
     */
    public static INodeHeader deserialize(InputStream in, long ts, long defaultBlockSize) throws IOException {
        // A missing stream yields null rather than an exception.
        if (in == null)
            return null;

        DataInputStream dataIn = new DataInputStream(in);

        // User
        int ulen = dataIn.readInt();
        byte[] ubuf = new byte[ulen];
        dataIn.readFully(ubuf);

        // Group
        int glen = dataIn.readInt();
        byte[] gbuf = new byte[glen];
        dataIn.readFully(gbuf);

        // Permissions
        FsPermission perms = new FsPermission(dataIn.readShort());

        // FileType
        FileType fileType = FILE_TYPES[dataIn.readByte()];

        // If the stream ends before blockSize, the read hits EOF and uses defaultBlockSize. The
        // compressed read then also hits EOF and defaults to true.
        long blockSize = tryReadLong(dataIn, defaultBlockSize);
        boolean compressed = tryReadBoolean(dataIn, true);

        // Closes the caller's stream once the header has been read.
        in.close();

        // mtime comes from ts, not from the stream.
        return new INodeHeader(new String(ubuf), new String(gbuf), perms, fileType, blockSize, ts, compressed);
    }

    private static long tryReadLong(DataInputStream dataIn, long defaultValue) throws IOException {
        try {
            return dataIn.readLong();
        } catch (EOFException e) {
            return defaultValue;
        }
    }

    private static boolean tryReadBoolean(DataInputStream dataIn, boolean defaultValue) throws IOException {
        try {
            return dataIn.readBoolean();
        } catch (EOFException e) {
            return defaultValue;
        }
    }
}
