package com.datastax.dse.byos.shade.com.cryptsoft.kmip;

import com.datastax.dse.byos.shade.com.cryptsoft.codec.CodecException;
import com.datastax.dse.byos.shade.com.cryptsoft.codec.Hex;
import com.datastax.dse.byos.shade.com.cryptsoft.codec.TLV;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Tag;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Type;

import java.math.BigInteger;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.DSAParameterSpec;

/**
 * TransparentDSAPublicKey is a helper entity used for importing DSA keys using the <code>Transparent</code>
 * <code>KeyMaterial</code> variant
 * <p>
 * TransparentDSAPublicKey = Tag.KeyMaterial &lt;ttlv.long&gt; Type.Structure {P, Q, G, Y}
 * <br>
 * P = Tag.P &lt;ttlv.long&gt; Type.BigInteger BigInteger:bytes*
 * <br>
 * Q = Tag.Q &lt;ttlv.long&gt; Type.BigInteger BigInteger:bytes*
 * <br>
 * G = Tag.G &lt;ttlv.long&gt; Type.BigInteger BigInteger:bytes*
 * <br>
 * Y = Tag.Y &lt;ttlv.long&gt; Type.BigInteger BigInteger:bytes*
 */
public class TransparentDSAPublicKey extends TTLV implements DSAPublicKey {

    private BigInteger prime;
    private BigInteger subprime;
    private BigInteger generator;
    private BigInteger publicValue;

    private TLV x509;

    private DSAParameterSpec params;

    /**
     * All four values are required and none is optional, unlike the DH key.
     */
    public TransparentDSAPublicKey(BigInteger prime, BigInteger subprime, BigInteger generator, BigInteger publicValue) {
        super(
                Tag.KeyMaterial, bigInteger(Tag.P, prime), bigInteger(Tag.Q, subprime), bigInteger(Tag.G, generator), bigInteger(Tag.Y, publicValue)
        );
        this.prime = prime;
        this.subprime = subprime;
        this.generator = generator;
        this.publicValue = publicValue;
        this.params = new DSAParameterSpec(prime, subprime, generator);
    }

    public TransparentDSAPublicKey(TTLV ttlv) {
        super(ttlv);
        // Exactly four children are required, in the fixed order P, Q, G, Y.
        ttlv.validate("TransparentDSAPublicKey", Tag.KeyMaterial, Type.Structure, 4, 4);

        ttlv.get(0).validate("TransparentDSAPublicKey P", Tag.P, Type.BigInteger, 0, 0);
        prime = get(0).getValueBigInteger();

        ttlv.get(1).validate("TransparentDSAPublicKey Q", Tag.Q, Type.BigInteger, 0, 0);
        subprime = get(1).getValueBigInteger();

        ttlv.get(2).validate("TransparentDSAPublicKey G", Tag.G, Type.BigInteger, 0, 0);
        generator = get(2).getValueBigInteger();

        ttlv.get(3).validate("TransparentDSAPublicKey Y", Tag.Y, Type.BigInteger, 0, 0);
        publicValue = get(3).getValueBigInteger();

        params = new DSAParameterSpec(prime, subprime, generator);
    }


    // accepts the same X.509 encoding that getEncoded() returns
    public static TransparentDSAPublicKey fromX509(byte[] x509) {
        // Expects SEQUENCE { SEQUENCE { OID, SEQUENCE { P, Q, G } }, BIT STRING { INTEGER Y } },
        // where the OID is the DSA identifier. Exactly three parameters are required, whereas the
        // DH parser tolerates extras after G. dsaPublicKey holds the BIT STRING that wraps Y.
        // Every failure becomes the CodecException below.
        try {
            TLV x509tlv = new TLV(x509);
            String  oid                 = x509tlv.get(0).get(0).toOID();
            TLV     params              = x509tlv.get(0).get(1);
            TLV     dsaPublicKey        = x509tlv.get(1);

            // ASN.1 tag 2 is INTEGER
            if (     !"1.2.840.10040.4.1".equals(oid)
                    || params.split().size() != 3
                    || params.get(0).getTag() != 2
                    || params.get(1).getTag() != 2
                    || params.get(2).getTag() != 2
                    || dsaPublicKey.split().size() != 1
                    || dsaPublicKey.get(0).getTag() != 2

                    ) throw new Exception();

            return new TransparentDSAPublicKey(
                    new BigInteger(params.get(0).getValue()),       // P
                    new BigInteger(params.get(1).getValue()),       // Q
                    new BigInteger(params.get(2).getValue()),       // G
                    new BigInteger(dsaPublicKey.get(0).getValue())  // Y
            );
        }
        catch (Exception e) {
            throw new CodecException("Expected X.509 with DSA, got: " + Hex.b2s(x509));
        }
    }

    // ASN.1: (32, 16) is a constructed SEQUENCE, 2 is INTEGER, 3 is BIT STRING
    public TLV toX509() {
        // Built once and cached; the fields are set only in constructors. toByteArray() adds a
        // leading zero when the top bit is set (128 becomes 00 80), which keeps each INTEGER
        // positive.
        if (x509 == null) {
            x509 = new TLV(32, 16,
                    new TLV(32, 16,
                            TLV.oid("1.2.840.10040.4.1"),
                            new TLV(32, 16,
                                    new TLV(0, 2, prime.toByteArray()),
                                    new TLV(0, 2, subprime.toByteArray()),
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

    // == interface DSAKey
    public DSAParams getParams() {
        return params;
    }

    // === interface Key
    public String getAlgorithm() {
        return "DSA";
    }

    /**
     * @return "X.509"
     */
    public String getFormat() {
        return "X.509";
    }

    public byte[] getEncoded() {
        return toX509().encode(); // returns X.509 encoding
    }

    // == interface DSAPublicKey
    public BigInteger getY() {
        return publicValue;
    }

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
