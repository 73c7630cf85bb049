package com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm;

/**
 * KMIP Operation values. The SQL operations are not in the KMIP specification: their values are
 * picked in its extension range (0x8XXXXXXX) and must match the server that serves them.
 */
public enum Operation implements Enum {
    Create(0x01),
    CreateKeyPair(0x02),
    Register(0x03),
    ReKey(0x04),
    DeriveKey(0x05),
    Certify(0x06),
    ReCertify(0x07),
    Locate(0x08),
    Check(0x09),
    Get(0x0A),
    GetAttributes(0x0B),
    GetAttributeList(0x0C),
    AddAttribute(0x0D),
    ModifyAttribute(0x0E),
    DeleteAttribute(0x0F),
    ObtainLease(0x10),
    GetUsageAllocation(0x11),
    Activate(0x12),
    Revoke(0x13),
    Destroy(0x14),
    Archive(0x15),
    Recover(0x16),
    Validate(0x17),
    Query(0x18),
    Cancel(0x19),
    Poll(0x1A),
    Notify(0x1B),
    Put(0x1C),
    ReKeyKeyPair(0x1D),
    DiscoverVersions(0x1E),
    Encrypt(0x1F),
    Decrypt(0x20),
    Sign(0x21),
    SignatureVerify(0x22),
    MAC(0x23),
    MACVerify(0x24),
    RNGRetrieve(0x25),
    RNGSeed(0x26),
    Hash(0x27),
    SQLSelect(0x80000001),
    SQLInsert(0x80000002),
    SQLUpdate(0x80000003),
    SQLDelete(0x80000004);

    private final int value;

    Operation(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    public Tag tag() {
        return Tag.Operation;
    }
}
