/*
 * Holds a DSA private key both as a KMIP KeyMaterial structure of exactly P, Q, G and X and as a
 * JCE DSAPrivateKey. It is built from the four numbers, from a parsed TTLV that is checked child
 * by child, or from PKCS#8 bytes through fromPk8. The numbers live in fields that only the
 * constructors set. toPk8 turns them into a PKCS#8 tree on first call and caches it, and
 * getEncoded serializes that tree.
 */
package com.datastax.dse.byos.shade.com.cryptsoft.kmip;

import com.datastax.dse.byos.shade.com.cryptsoft.codec.CodecException;
import com.datastax.dse.byos.shade.com.cryptsoft.codec.TLV;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Tag;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Type;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.spec.DSAParameterSpec;

/**
 * TransparentDSAPrivateKey is a helper entity used for importing DSA keys using the <code>Transparent</code>
 * <code>KeyMaterial</code> variant
 * <p>
 * TransparentDSAPrivateKey = Tag.KeyMaterial &lt;ttlv.long&gt; Type.Structure {P, Q, G, X}
 * <br>
 * P = Tag.P &lt;ttlv.long&gt; Type.BigInteger BigInteger:bytes*
 * <br>
 * Q = Tag.Q &lt;ttlv.long&gt; Type.BigInteger BigInteger:bytes*
 * <br>
 * G = Tag.G &lt;ttlv.long&gt; Type.BigInteger BigInteger:bytes*
 * <br>
 * X = Tag.X &lt;ttlv.long&gt; Type.BigInteger BigInteger:bytes*
 */
public class TransparentDSAPrivateKey extends TTLV implements DSAPrivateKey {

    private BigInteger prime;
    private BigInteger subprime;
    private BigInteger generator;
    private BigInteger privateValue;

    /**
     * PKCS#8 tree cached by toPk8 and null until first requested; the fields it is built from
     * never change after construction.
     */
    private TLV pk8;

    /**
     * Groups P, Q and G for getParams and is set once by each constructor.
     */
    private DSAParameterSpec params;

    public TransparentDSAPrivateKey(BigInteger prime, BigInteger subprime, BigInteger generator, BigInteger privateValue) {
        // Unlike the DH key, all four children are required here and always appear in the order P,
        // Q, G, X.
        super(
                Tag.KeyMaterial, bigInteger(Tag.P, prime), bigInteger(Tag.Q, subprime), bigInteger(Tag.G, generator), bigInteger(Tag.X, privateValue)
        );
        this.prime = prime;
        this.subprime = subprime;
        this.generator = generator;
        this.privateValue = privateValue;
        this.params = new DSAParameterSpec(prime, subprime, generator);
    }

    public TransparentDSAPrivateKey(TTLV ttlv) {
        super(ttlv);
        // Exactly four children in the fixed order P, Q, G, X; each position is checked for its
        // tag and BigInteger type before its value is read.
        ttlv.validate("TransparentDSAPrivateKey", Tag.KeyMaterial, Type.Structure, 4, 4);

        ttlv.get(0).validate("TransparentDSAPrivateKey P", Tag.P, Type.BigInteger, 0, 0);
        prime = get(0).getValueBigInteger();

        ttlv.get(1).validate("TransparentDSAPrivateKey Q", Tag.Q, Type.BigInteger, 0, 0);
        subprime = get(1).getValueBigInteger();

        ttlv.get(2).validate("TransparentDSAPrivateKey G", Tag.G, Type.BigInteger, 0, 0);
        generator = get(2).getValueBigInteger();

        ttlv.get(3).validate("TransparentDSAPrivateKey X", Tag.X, Type.BigInteger, 0, 0);
        privateValue = get(3).getValueBigInteger();

        params = new DSAParameterSpec(prime, subprime, generator);
    }


    // == interface DSAPrivateKey
    public BigInteger getX() {
        return privateValue;
    }

    // accepts the same PKCS#8 encoding that getEncoded() returns
    public static TransparentDSAPrivateKey fromPk8(byte[] pk8) {
        // Expects PrivateKeyInfo: SEQUENCE { INTEGER version, SEQUENCE { OID, SEQUENCE { P, Q, G }
        // }, OCTET STRING { INTEGER X } }; the version at index 0 is skipped rather than checked,
        // and exactly three parameters are required.
        try {
            TLV pk8tlv = new TLV(pk8);
            String  oid                 = pk8tlv.get(1).get(0).toOID();
            TLV     params              = pk8tlv.get(1).get(1);
            TLV     dsaPrivateKey       = pk8tlv.get(2);

            // ASN.1 tag 2 is INTEGER
            if (     !"1.2.840.10040.4.1".equals(oid)
                    || params.split().size() != 3
                    || params.get(0).getTag() != 2
                    || params.get(1).getTag() != 2
                    || params.get(2).getTag() != 2
                    || dsaPrivateKey.split().size() != 1
                    || dsaPrivateKey.get(0).getTag() != 2

                    ) throw new Exception();

            return new TransparentDSAPrivateKey(
                    new BigInteger(params.get(0).getValue()),       // P
                    new BigInteger(params.get(1).getValue()),       // Q
                    new BigInteger(params.get(2).getValue()),       // G
                    new BigInteger(dsaPrivateKey.get(0).getValue()) // X
            );
        }
        catch (Exception e) {
            // Every parse failure lands here; unlike the DH and DSA public-key parsers, this
            // message does not include the input bytes.
            throw new CodecException("Expected PKCS#8 with DSA");
        }
    }

    // ASN.1: (32, 16) is a constructed SEQUENCE, 2 is INTEGER, 4 is OCTET STRING
    public TLV toPk8() {
        if (pk8 == null) {
            // Writes the version as the single byte 0 and wraps X in an OCTET STRING, where the
            // public keys wrap Y in a BIT STRING.
            pk8 = new TLV(32, 16,
                    new TLV(0, 2, new byte[] {0x00}),
                    new TLV(32, 16,
                            TLV.oid("1.2.840.10040.4.1"),
                            new TLV(32, 16,
                                    new TLV(0, 2, prime.toByteArray()),
                                    new TLV(0, 2, subprime.toByteArray()),
                                    new TLV(0, 2, generator.toByteArray())
                            )
                    ),
                    new TLV(0, 4,
                            new TLV(0, 2, privateValue.toByteArray())
                    )
            );
        }
        return pk8;
    }

    // == interface DSAKey
    public DSAParams getParams() {
        // DSAParameterSpec implements DSAParams, so the stored spec is returned directly.
        return params;
    }

    // === interface Key
    public String getAlgorithm() {
        return "DSA";
    }

    /**
     * @return "PKCS#8"
     */
    public String getFormat() {
        return "PKCS#8";
    }

    public byte[] getEncoded() {
        // The cached tree is encoded again on every call.
        return toPk8().encode(); // returns PKCS#8 encoding
    }




    /**
     * Returns the same value that getParams().getP() gives; getQ and getG mirror Q and G the same
     * way.
     */
    public BigInteger getP() {
        return prime;
    }

    public BigInteger getQ() {
        return subprime;
    }

    public BigInteger getG() {
        return generator;
    }
}
