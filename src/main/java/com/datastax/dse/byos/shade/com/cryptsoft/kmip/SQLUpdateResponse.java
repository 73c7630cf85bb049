/*
 * Wraps one SQLUpdate batch item, checking its operation and reading the affected row count from
 * the payload's SQLRowCount integer.
 */
package com.datastax.dse.byos.shade.com.cryptsoft.kmip;

import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Operation;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Tag;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Type;

public class SQLUpdateResponse extends TTLV {

    private static final Operation OPERATION = Operation.SQLUpdate;

    private ResponseBatchItem batchItem;
    private TTLV payload;
    /**
     * Stays 0 when the batch item has no payload, so that case reads the same as zero rows
     * updated.
     */
    private int rowCount;

    public SQLUpdateResponse(ResponseBatchItem item) {
        super(item);
        batchItem = item;
        get(0).validate(OPERATION.name() + "Operation", OPERATION);
        payload = item.getResponsePayload();
        // Without a payload, nothing beyond the operation is validated.
        if (payload != null) {
            payload.validate(OPERATION.name() + "Payload", Tag.ResponsePayload, Type.Structure, 1, 1);
            payload.get(0).validate(OPERATION.name() + "PayloadRowCount", Tag.SQLRowCount, Type.Integer, 0, 0);
            rowCount = payload.get(0).getValueInt();
        }
    }

    public ResponseBatchItem getBatchItem() {
        return batchItem;
    }

    public int getRowCount() {
        return rowCount;
    }
}
