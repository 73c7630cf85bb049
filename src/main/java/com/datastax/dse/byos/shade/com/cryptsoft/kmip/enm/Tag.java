package com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm;

import java.util.HashMap;
import java.util.Map;

/**
 * KMIP tags: the 3-byte number that starts every TTLV item. SQLRowCount and SQLResultSet are not in
 * the KMIP specification: their numbers are picked in its extension range (0x54XXXX) and must match
 * the server that sends them.
 */
public enum Tag {
    Attribute(0x420008),
    AttributeIndex(0x420009),
    AttributeName(0x42000A),
    AttributeValue(0x42000B),
    BatchCount(0x42000D),
    BatchItem(0x42000F),
    CryptographicAlgorithm(0x420028),
    CryptographicLength(0x42002A),
    D(0x42002E),
    G(0x420037),
    J(0x42003E),
    Key(0x42003F),
    KeyBlock(0x420040),
    KeyCompressionType(0x420041),
    KeyFormatType(0x420042),
    KeyMaterial(0x420043),
    KeyPartIdentifier(0x420044),
    KeyValue(0x420045),
    KeyWrappingData(0x420046),
    Name(0x420053),
    NameType(0x420054),
    NameValue(0x420055),
    ObjectType(0x420057),
    Operation(0x42005C),
    P(0x42005E),
    PrimeFieldSize(0x420062),
    ProtocolVersion(0x420069),
    ProtocolVersionMajor(0x42006A),
    ProtocolVersionMinor(0x42006B),
    Q(0x420071),
    RecommendedCurve(0x420075),
    ResponseHeader(0x42007A),
    ResponseMessage(0x42007B),
    ResponsePayload(0x42007C),
    ResultMessage(0x42007D),
    ResultReason(0x42007E),
    ResultStatus(0x42007F),
    RevocationMessage(0x420080),
    RevocationReason(0x420081),
    RevocationReasonCode(0x420082),
    SecretData(0x420085),
    SecretDataType(0x420086),
    SplitKey(0x420089),
    SplitKeyMethod(0x42008A),
    SplitKeyParts(0x42008B),
    SplitKeyThreshold(0x42008C),
    SymmetricKey(0x42008F),
    Template(0x420090),
    TemplateAttribute(0x420091),
    TimeStamp(0x420092),
    UniqueBatchItemID(0x420093),
    UniqueIdentifier(0x420094),
    X(0x42009F),
    Y(0x4200A0),
    SQLRowCount(0x540001),
    SQLResultSet(0x540002);

    private static final Map<Integer, Tag> BY_VALUE = new HashMap<>();

    static {
        for (Tag tag : values()) {
            BY_VALUE.put(tag.value, tag);
        }
    }

    private final int value;

    Tag(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * @return the tag with the given number, or null if there is none
     */
    public static Tag fromValue(int value) {
        return BY_VALUE.get(value);
    }
}
