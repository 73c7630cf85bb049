/*
 * Secret data managed object: a SecretDataType enumeration followed by a KeyBlock. It is either
 * built from those two values or parsed from a received structure in that fixed child order.
 */
package com.datastax.dse.byos.shade.com.cryptsoft.kmip;

import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.ObjectType;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.SecretDataType;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Tag;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Type;

public class SecretData extends TTLV implements ManagedObject {

    // SecretData = 1 { SecretData 0+ { k1 k2 ... kn }
    //                  SecretDataType 1 { ENUMERATION }
    //                  KeyBlock 1 { KeyBlock .. }
    //              }

    private SecretDataType secretDataType;
    private KeyBlock keyBlock;

    public SecretData(SecretDataType secretDataType, KeyBlock keyBlock) {
        // Writes the type first and the key block second, the order the parsing constructor reads
        // back; a null type throws NullPointerException at ttlv().
        super(Tag.SecretData, secretDataType.ttlv(), keyBlock);
        this.secretDataType = secretDataType;
        this.keyBlock = keyBlock;
    }

    public SecretData(TTLV ttlv) {
        super(ttlv);
        ttlv.validate("SecretData", Tag.SecretData, Type.Structure, 2, 2);
        get(0).validate("SecretData SecretDataType", Tag.SecretDataType, Type.Enumeration, 0, 0);
        secretDataType = (SecretDataType)(get(0).getValueEnumeration());
        keyBlock = new KeyBlock(get(1));
    }

    public ObjectType objectType()
    {
        return ObjectType.SecretData;
    }

    public TTLV ttlv()
    {
        // Returns this object itself, since the managed object is already its own TTLV tree.
        return this;
    }

    public SecretDataType getSecretDataType()
    {
        return secretDataType;
    }

    public KeyBlock getKeyBlock()
    {
        return keyBlock;
    }
}
