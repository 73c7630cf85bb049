/*
 * Holds a Diffie-Hellman public key both as a KMIP KeyMaterial structure and as a JCE DHPublicKey,
 * so one object can go into a KMIP message or be handed to Java crypto code. It is built from the
 * five numbers, from a parsed TTLV whose children are read in a fixed order, or from X.509 bytes
 * through fromX509. The numbers sit in fields that only the constructors set and the getters read.
 * toX509 builds the X.509 form from P, G and Y on first use and caches it for getEncoded.
 */
package com.datastax.dse.byos.shade.com.cryptsoft.kmip;

import com.datastax.dse.byos.shade.com.cryptsoft.codec.CodecException;
import com.datastax.dse.byos.shade.com.cryptsoft.codec.Hex;
import com.datastax.dse.byos.shade.com.cryptsoft.codec.TLV;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Tag;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Type;

import java.math.BigInteger;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * TransparentDHPublicKey is a helper entity used for importing DH keys using the <code>Transparent</code>
 * <code>KeyMaterial</code> variant
 * <p>
 * TransparentDHPublicKey = Tag.KeyMaterial &lt;ttlv.long&gt; Type.Structure {P, [Q], G, [J], Y}
 * <br>
 * P = Tag.P &lt;ttlv.long&gt; Type.BigInteger BigInteger:bytes*
 * <br>
 * Q = Tag.Q &lt;ttlv.long&gt; Type.BigInteger BigInteger:bytes*
 * <br>
 * G = Tag.G &lt;ttlv.long&gt; Type.BigInteger BigInteger:bytes*
 * <br>
 * J = Tag.J &lt;ttlv.long&gt; Type.BigInteger BigInteger:bytes*
 * <br>
 * Y = Tag.Y &lt;ttlv.long&gt; Type.BigInteger BigInteger:bytes*
 */
public class TransparentDHPublicKey extends TTLV implements DHPublicKey {

    private BigInteger prime;
    private BigInteger subprime;
    private BigInteger generator;
    private BigInteger factor;
    private BigInteger publicValue;

    /**
     * Built from P and G only, so Q and J never reach the JCE parameter spec.
     */
    private DHParameterSpec params;

    /**
     * X.509 tree cached by toX509 and null until first requested; the numbers are only set in the
     * constructors, so the cache cannot go stale.
     */
    private TLV x509;

    public TransparentDHPublicKey(BigInteger prime, BigInteger subprime, BigInteger generator, BigInteger factor, BigInteger publicValue) {
        // Children go in the order P, Q, G, J, Y, matching the parsing constructor below; a null Q
        // or J is passed on as null rather than wrapped by bigInteger.
        super(
                Tag.KeyMaterial, bigInteger(Tag.P, prime), (subprime == null ? null : bigInteger(Tag.Q, subprime)), bigInteger(Tag.G, generator), (factor == null ? null : bigInteger(Tag.J, factor)), bigInteger(Tag.Y, publicValue)
        );
        this.prime = prime;
        this.subprime = subprime;
        this.generator = generator;
        this.factor = factor;
        this.publicValue = publicValue;
        params = new DHParameterSpec(prime, generator);
    }

    public TransparentDHPublicKey(TTLV ttlv) {
        super(ttlv);
        // P, G and Y are required and Q and J optional, hence 3 to 5 children: {P, G, Y} has 3 and
        // {P, Q, G, J, Y} has 5.
        ttlv.validate("TransparentDHPublicKey", Tag.KeyMaterial, Type.Structure, 3, 5);

        int i = 0;
        get(i).validate("TransparentDHPublicKey P", Tag.P, Type.BigInteger, 0, 0);
        prime = get(i++).getValueBigInteger();

        // i is the read cursor, and Q is taken only when the next child is tagged Q; otherwise
        // subprime stays null and the same index is checked as G. For {P, G, Y} the cursor goes 0,
        // 1, 2 without reading Q or J.
        if (i < split().size() && get(i).getTag() == Tag.Q) {
            get(i).validate("TransparentDHPublicKey Q", Tag.Q, Type.BigInteger, 0, 0);
            subprime = get(i++).getValueBigInteger();
        }

        get(i).validate("TransparentDHPublicKey G", Tag.G, Type.BigInteger, 0, 0);
        generator = get(i++).getValueBigInteger();

        if (i < split().size() && get(i).getTag() == Tag.J) {
            get(i).validate("TransparentDHPublicKey J", Tag.J, Type.BigInteger, 0, 0);
            factor = get(i++).getValueBigInteger();
        }

        get(i).validate("TransparentDHPublicKey Y", Tag.Y, Type.BigInteger, 0, 0);
        publicValue = get(i).getValueBigInteger();

        params = new DHParameterSpec(prime, generator);
    }


    // === interface DHKey
    public BigInteger getP() {
        return prime;
    }

    public BigInteger getQ() {
        return subprime;
    }

    public BigInteger getG() {
        return generator;
    }

    public BigInteger getJ() {
        return factor;
    }

    // accepts the same X.509 encoding that getEncoded() returns
    public static TransparentDHPublicKey fromX509(byte[] x509) {
        try {
            // Expects SEQUENCE { SEQUENCE { OID, SEQUENCE { P, G, ... } }, BIT STRING { INTEGER Y
            // } }; at least two parameters are required, and any after G are ignored.
            TLV x509tlv = new TLV(x509);
            String  oid     = x509tlv.get(0).get(0).toOID();
            TLV     params  = x509tlv.get(0).get(1);
            TLV     dhPublicKey  = x509tlv.get(1);

            // ASN.1 tag 2 is INTEGER
            if (     !"1.2.840.113549.1.3.1".equals(oid)
                    || params.split().size() < 2
                    || params.get(0).getTag() != 2
                    || params.get(1).getTag() != 2
                    || dhPublicKey.split().size() != 1
                    || dhPublicKey.get(0).getTag() != 2

                    ) throw new Exception();

            // This encoding carries no Q or J, so both are null in the result.
            return new TransparentDHPublicKey(
                    new BigInteger(params.get(0).getValue()),          // P
                    null,                                           // Q
                    new BigInteger(params.get(1).getValue()),          // G
                    null,                                           // J
                    new BigInteger(dhPublicKey.get(0).getValue())      // Y
            );
        }
        catch (Exception e) {
            // A wrong OID, a missing element and a malformed encoding all end here, and the
            // message carries the whole input as hex.
            throw new CodecException("Expected X.509 with DH, got: " + Hex.b2s(x509));
        }
    }

    // ASN.1: (32, 16) is a constructed SEQUENCE, 2 is INTEGER, 3 is BIT STRING
    public TLV toX509() {
        // BigInteger.toByteArray gives the minimal two's-complement bytes that an ASN.1 INTEGER
        // holds; for example 255 becomes 00 FF, so new BigInteger in fromX509 reads it back as
        // positive.
        if (x509 == null) {
            // Only P, G and Y are written, so a key built with Q or J loses them in this encoding.
            x509 = new TLV(32, 16,
                    new TLV(32, 16,
                            TLV.oid("1.2.840.113549.1.3.1"),
                            new TLV(32, 16,
                                    new TLV(0, 2, prime.toByteArray()),
                                    new TLV(0, 2, generator.toByteArray())
                            )
                    ),
                    new TLV(0, 3,
                            new TLV(0, 2, publicValue.toByteArray())
                    )
            );
        }
        return x509;
    }

    // === interface Key
    public String getAlgorithm() {
        return "DH";
    }

    /**
     * @return "X.509"
     */
    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        // The cached tree is encoded again on every call.
        return toX509().encode(); // returns X.509 encoding
    }

    // === interface DHPublicKey
    public DHParameterSpec getParams() {
        // Returns the spec that was built in the constructor.
        return params;
    }

    public BigInteger getY() {
        return publicValue;
    }
}
