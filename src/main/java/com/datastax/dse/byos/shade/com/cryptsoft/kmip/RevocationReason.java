/*
 * Holds a revocation reason: a required reason code enumeration and an optional text message,
 * either built from those values or parsed from a received structure.
 */
package com.datastax.dse.byos.shade.com.cryptsoft.kmip;

import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.RevocationReasonCode;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Tag;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Type;

public class RevocationReason extends TTLV {

    private RevocationReasonCode revocationReasonCode;
    private String revocationMessage;

    public RevocationReason(RevocationReasonCode revocationReasonCode, String revocationMessage) {
        // When there is no message, a null child is passed in place of a RevocationMessage entry;
        // a null code throws NullPointerException at ttlv().
        super(Tag.RevocationReason, revocationReasonCode.ttlv(), revocationMessage == null ? null : textString(Tag.RevocationMessage, revocationMessage));
        this.revocationReasonCode = revocationReasonCode;
        this.revocationMessage = revocationMessage;
    }

    public RevocationReason(TTLV ttlv) {
        super(ttlv);
        ttlv.validate("RevocationReason", Tag.RevocationReason, Type.Structure, 1, 2);
        get(0).validate("RevocationReason RevocationReasonCode", Tag.RevocationReasonCode, Type.Enumeration, 0, 0);
        revocationReasonCode = (RevocationReasonCode) (get(0).getValueEnumeration());
        // The message is read only if a second child exists and carries the RevocationMessage tag;
        // otherwise revocationMessage stays null.
        if (1 < split().size() && get(1).getTag() == Tag.RevocationMessage) {
            revocationMessage = get(1).getValueUtf8();
        }
    }

    public RevocationReasonCode getRevocationReasonCode() {
        return revocationReasonCode;
    }

    public String getRevocationMessage() {
        return revocationMessage;
    }
}
