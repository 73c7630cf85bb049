/*
 * Wraps one Revoke batch item from a response message. It checks that the item's operation is
 * Revoke and, when a payload is present, that the payload holds a UniqueIdentifier text string.
 */
package com.datastax.dse.byos.shade.com.cryptsoft.kmip;

import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Operation;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Tag;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Type;

public class RevokeResponse extends TTLV {

    private static final Operation OPERATION = Operation.Revoke;

    private ResponseBatchItem batchItem;
    private TTLV payload;

    public RevokeResponse(ResponseBatchItem item) {
        super(item);
        batchItem = item;
        get(0).validate(OPERATION.name() + "Operation", OPERATION);
        payload = item.getResponsePayload();
        // A batch item may carry no payload; then nothing further is validated.
        if (payload != null) {
            payload.validate(OPERATION.name() + "Payload", Tag.ResponsePayload, Type.Structure, 1, 1);
            payload.get(0).validate(OPERATION.name() + "PayloadUniqueIdentifier", Tag.UniqueIdentifier, Type.TextString, 0, 0);
        }
    }

    public ResponseBatchItem getBatchItem() {
        return batchItem;
    }

    public String getUniqueIdentifier() {
        // Null when the batch item had no payload.
        if (payload == null) {
            return null;
        }
        return payload.get(0).getValueUtf8();
    }
}
