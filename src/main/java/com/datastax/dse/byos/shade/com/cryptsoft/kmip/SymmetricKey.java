package com.datastax.dse.byos.shade.com.cryptsoft.kmip;

import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.CryptographicAlgorithm;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.KeyFormatType;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.ObjectType;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Tag;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Type;

import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKey;

/**
 * Managed-object wrapper whose only child is a KeyBlock. The block is also kept in a field, so
 * getKeyBlock() needs no reparsing.
 */
public class SymmetricKey extends TTLV implements ManagedObject {

    private KeyBlock block;

    // Create a new KMIP-native symmetric key
    public SymmetricKey(KeyBlock keyBlock) {
        super(Tag.SymmetricKey, keyBlock);
        this.block = keyBlock;
    }

    // Parse a KMIP-native symmetric key
    public SymmetricKey(TTLV ttlv) {
        super(ttlv);
        // Expects a SymmetricKey structure with exactly one child, the KeyBlock read on the next
        // line.
        ttlv.validate("SymmetricKey", Tag.SymmetricKey, Type.Structure, 1, 1);
        this.block = new KeyBlock(get(0));
    }

    // === interface ManagedObject
    public ObjectType objectType() {
        return ObjectType.SymmetricKey;
    }

    public TTLV ttlv() {
        return this;
    }

    public KeyBlock getKeyBlock() {
        return block;
    }

    /**
     * Create a "raw" symmetric key entity from a Java Cryptography Extension key.
     *
     * @param secretKey the Java Cryptography Extension (JCE) symmetric key
     * @return a SymmetricKey entity
     * @throws NoSuchAlgorithmException if the key's algorithm is not supported
     */
    public static SymmetricKey raw(SecretKey secretKey) throws NoSuchAlgorithmException {

        String alg = secretKey.getAlgorithm();
        byte[] raw = secretKey.getEncoded();
        CryptographicAlgorithm cryptographicAlgorithm = null;

        // Both the DES2 and DES3 JCE names map to the one DES3 KMIP algorithm, and the lookup
        // table is not consulted for them.
        if ("DES3".equalsIgnoreCase(alg) || "DES2".equalsIgnoreCase(alg))
            cryptographicAlgorithm = CryptographicAlgorithm.DES3;
        else {
            // The table index is the KMIP enum value, so a name found at index i gives
            // CryptographicAlgorithm value i. Null slots are skipped and names are compared
            // case-insensitively.
            for (int i = 0; i < KeyBlock.SYMMETRIC_ALG_2_JCENAME.length; i++) {
                if (KeyBlock.SYMMETRIC_ALG_2_JCENAME[i] != null
                        && KeyBlock.SYMMETRIC_ALG_2_JCENAME[i].equalsIgnoreCase(alg)) {
                    cryptographicAlgorithm = com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Enum.fromValue(CryptographicAlgorithm.class, i);
                    break;
                }
            }
        }
        if (cryptographicAlgorithm == null)
            throw new NoSuchAlgorithmException("Cryptsoft Kmip Provider does not support algorithm: " + alg);

        // Key length is stored in bits: a 16-byte key gives 16 << 3 = 128.
        return new SymmetricKey(new KeyBlock(KeyFormatType.Raw, null, new KeyValue(raw), cryptographicAlgorithm, Integer.valueOf(raw.length << 3), null));
    }

    /**
     * Create a "raw" symmetric key entity from a known algorithm and key material
     *
     * @param cryptographicAlgorithm the enum for the algorithm
     * @param raw the key material
     * @return a SymmetricKey entity
     */
    public static SymmetricKey raw(CryptographicAlgorithm cryptographicAlgorithm, byte[] raw) {
        // The algorithm is taken as given and not checked. The length is raw.length << 3, so a
        // 32-byte array reports 256.
        return new SymmetricKey(new KeyBlock(KeyFormatType.Raw, null, new KeyValue(raw), cryptographicAlgorithm, Integer.valueOf(raw.length << 3), null));
    }

    /**
     * Create a "transparent" symmetric key entity from a Java Cryptography Extension key.
     *
     * @param secretKey the Java Cryptography Extension (JCE) symmetric key
     * @return a SymmetricKey entity
     * @throws NoSuchAlgorithmException if the key's algorithm is not supported
     */
    public static SymmetricKey transparent(SecretKey secretKey) throws NoSuchAlgorithmException {
        // The Raw block is built first, so an unsupported algorithm fails with the same
        // NoSuchAlgorithmException before any format conversion.
        return new SymmetricKey(raw(secretKey).getKeyBlock().getAsFormatType(KeyFormatType.TransparentSymmetricKey));
    }

    /**
     * Create a "transparent" symmetric key entity from a known algorithm and key material
     *
     * @param cryptographicAlgorithm the enum for the algorithm
     * @param raw the key material
     * @return a SymmetricKey entity
     */
    public static SymmetricKey transparent(CryptographicAlgorithm cryptographicAlgorithm, byte[] raw) {
        return new SymmetricKey(raw(cryptographicAlgorithm, raw).getKeyBlock().getAsFormatType(KeyFormatType.TransparentSymmetricKey));
    }
}
