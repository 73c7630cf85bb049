/*
 * Reads a KMIP Attribute structure, which must have two or three children. The name comes from the
 * first child and the value from the last; when there are three, the optional index in the middle
 * is checked. Both results are stored once, during construction.
 */
package com.datastax.dse.byos.shade.com.cryptsoft.kmip;

import com.datastax.dse.byos.shade.com.cryptsoft.codec.CodecException;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Tag;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Type;

/**
 * Att is one KMIP Attribute.
 * <p>
 * Att = Tag.Attribute Type.Structure {AttributeName TextString, [AttributeIndex Integer], AttributeValue any}
 */
public class Att extends TTLV {

    private String attributeName;
    private TTLV attributeValue;

    public Att(TTLV ttlv) {
        super(ttlv);
        ttlv.validate("Attribute", Tag.Attribute, Type.Structure, 2, 3);
        get(0).validate("Attribute AttributeName", Tag.AttributeName, Type.TextString, 0, 0);
        attributeName = get(0).getValueUtf8();
        // last is 1 or 2, because validate allowed only two or three children.
        int last = split().size() - 1;
        if (last == 2) {
            get(1).validate("Attribute AttributeIndex", Tag.AttributeIndex, Type.Integer, 0, 0);
        }
        attributeValue = get(last);
        // The value's tag is checked, but its type is left free, since an attribute value may be
        // of any type.
        if (attributeValue.getTag() != Tag.AttributeValue) {
            throw new CodecException("Attribute AttributeValue: expected AttributeValue, got " + attributeValue.getTag());
        }
    }

    public String getAttributeName() {
        return attributeName;
    }

    public TTLV getAttributeValue() {
        return attributeValue;
    }
}
