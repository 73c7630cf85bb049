package com.datastax.dse.byos.shade.com.cryptsoft.kmip;

import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.RecommendedCurve;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Tag;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Type;

import java.math.BigInteger;

/**
 * TransparentECDHPrivateKey is a helper entity used for importing ECDH keys using the <code>Transparent</code>
 * <code>KeyMaterial</code> variant
 * <p>
 * TransparentECDHPrivateKey = Tag.KeyMaterial &lt;ttlv.long&gt; Type.Structure {RecommendedCurve, D}
 * <br>
 * RecommendedCurve = Tag.RecommendedCurve &lt;ttlv.long&gt; Type.Enumeration RecommendedCurve.value
 * <br>
 * D = Tag.D &lt;ttlv.long&gt; Type.BigInteger BigInteger:bytes*
 */
public class TransparentECDHPrivateKey extends TTLV {

    /**
     * Unlike the other transparent key classes, this one implements no JCE key interface.
     */
    private RecommendedCurve recommendedCurve;
    private BigInteger d;

    public TransparentECDHPrivateKey(RecommendedCurve recommendedCurve, BigInteger d) {
        super(
                Tag.KeyMaterial, recommendedCurve.ttlv(), bigInteger(Tag.D, d)
        );
        this.recommendedCurve = recommendedCurve;
        this.d = d;
    }

    public TransparentECDHPrivateKey(TTLV ttlv) {
        super(ttlv);
        // Exactly two children are required: the curve, then D.
        ttlv.validate("TransparentECDHPrivateKey", Tag.KeyMaterial, Type.Structure, 2, 2);

        get(0).validate("TransparentECDHPrivateKey RecommendedCurve", Tag.RecommendedCurve, Type.Enumeration, 0, 0);
        // The cast relies on getValueEnumeration() returning a RecommendedCurve for a child that
        // was just validated with that tag.
        recommendedCurve = (RecommendedCurve) get(0).getValueEnumeration();

        get(1).validate("TransparentECDHPrivateKey D", Tag.D, Type.BigInteger, 0, 0);
        d = get(1).getValueBigInteger();
    }

    public RecommendedCurve getRecommendedCurve() {
        return recommendedCurve;
    }

    public BigInteger getD() {
        return d;
    }
}
