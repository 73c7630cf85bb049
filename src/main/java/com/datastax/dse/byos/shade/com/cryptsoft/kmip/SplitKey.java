/*
 * Split key managed object: three integers (part count, this part's identifier, threshold), a
 * split method enumeration, an optional prime field size and a KeyBlock, kept in that child order.
 * One constructor writes the children in that order. The other reads them back by position and
 * detects the optional prime field size by its tag.
 */
package com.datastax.dse.byos.shade.com.cryptsoft.kmip;

import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.ObjectType;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.SplitKeyMethod;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Tag;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Type;

import java.math.BigInteger;

public class SplitKey extends TTLV implements ManagedObject {

    // SplitKey = 1 { Split Key 0+ { k1 k2 ... kn }
    //                SplitKeyParts { INTEGER }
    //                KeyPartIdentifier { INTEGER }
    //                SplitKeyThreshold { INTEGER }
    //                SplitKeyMethod { ENUMERATION }
    //                PrimeFieldSize OPT { BIG INTEGER }
    //                KeyBlock { ... }
    //              }

    private int splitKeyParts;
    private int keyPartIdentifier;
    private int splitKeyThreshold;
    private SplitKeyMethod splitKeyMethod;
    /**
     * Null when the key has no prime field size.
     */
    private BigInteger primeFieldSize;
    private KeyBlock keyBlock;

    public SplitKey(int splitKeyParts, int keyPartIdentifier, int splitKeyThreshold, SplitKeyMethod splitKeyMethod, BigInteger primeFieldSize, KeyBlock keyBlock) {
        // A null primeFieldSize is passed as a null child instead of a PrimeFieldSize entry; a
        // null splitKeyMethod throws NullPointerException at ttlv().
        super(Tag.SplitKey,
            integer(Tag.SplitKeyParts, splitKeyParts),
            integer(Tag.KeyPartIdentifier, keyPartIdentifier),
            integer(Tag.SplitKeyThreshold, splitKeyThreshold),
            splitKeyMethod.ttlv(),
            primeFieldSize == null ? null : bigInteger(Tag.PrimeFieldSize, primeFieldSize),
            keyBlock);
        this.splitKeyParts = splitKeyParts;
        this.keyPartIdentifier = keyPartIdentifier;
        this.splitKeyThreshold = splitKeyThreshold;
        this.splitKeyMethod = splitKeyMethod;
        this.primeFieldSize = primeFieldSize;
        this.keyBlock = keyBlock;
    }

    public SplitKey(TTLV ttlv) {
        super(ttlv);
        ttlv.validate("SplitKey", Tag.SplitKey, Type.Structure, 5, 6);
        get(0).validate("SplitKey SplitKeyParts", Tag.SplitKeyParts, Type.Integer, 0, 0);
        splitKeyParts = get(0).getValueInt();
        get(1).validate("SplitKey KeyPartIdentifier", Tag.KeyPartIdentifier, Type.Integer, 0, 0);
        keyPartIdentifier = get(1).getValueInt();
        get(2).validate("SplitKey SplitKeyThreshold", Tag.SplitKeyThreshold, Type.Integer, 0, 0);
        splitKeyThreshold = get(2).getValueInt();
        get(3).validate("SplitKey SplitKeyMethod", Tag.SplitKeyMethod, Type.Enumeration, 0, 0);
        splitKeyMethod = (SplitKeyMethod)(get(3).getValueEnumeration());
        // i tracks the next unread child, so the key block's position depends on whether the
        // optional value is present.
        int i = 4;
        // PrimeFieldSize is recognised by its tag at position 4. With children parts, identifier,
        // threshold, method, KeyBlock the check fails and the key block is read from 4; with a
        // PrimeFieldSize at 4 that value is read and the key block is taken from 5.
        if (i < split().size() && get(i).getTag() == Tag.PrimeFieldSize) {
            get(i).validate("SplitKey PrimeFieldSize", Tag.PrimeFieldSize, Type.BigInteger, 0, 0);
            primeFieldSize = get(i).getValueBigInteger();
            i += 1;
        }
        // Whatever child sits at position i is passed to the KeyBlock constructor.
        keyBlock = new KeyBlock(get(i));
    }

    public ObjectType objectType()
    {
        return ObjectType.SplitKey;
    }

    public TTLV ttlv()
    {
        return this;
    }

    public int getSplitKeyParts()
    {
        return splitKeyParts;
    }

    public int getKeyPartIdentifier()
    {
        return keyPartIdentifier;
    }

    public int getSplitKeyThreshold()
    {
        return splitKeyThreshold;
    }

    public SplitKeyMethod getSplitKeyMethod()
    {
        return splitKeyMethod;
    }

    public BigInteger getPrimeFieldSize()
    {
        return primeFieldSize;
    }

    public KeyBlock getKeyBlock()
    {
        return keyBlock;
    }
}
