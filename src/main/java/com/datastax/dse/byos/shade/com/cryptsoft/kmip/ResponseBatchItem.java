package com.datastax.dse.byos.shade.com.cryptsoft.kmip;

import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Tag;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Type;

/**
 * One batch item of a response message: the Operation first, then the result fields and the
 * optional ResponsePayload.
 */
public class ResponseBatchItem extends TTLV {

    private TTLV responsePayload;

    public ResponseBatchItem(TTLV ttlv) {
        super(ttlv);
        ttlv.validate("BatchItem", Tag.BatchItem, Type.Structure, 1, -1);
        for (TTLV child : split()) {
            if (child.getTag() == Tag.ResponsePayload) {
                responsePayload = child;
            }
        }
    }

    /**
     * @return the ResponsePayload child, or null if there is none
     */
    public TTLV getResponsePayload() {
        return responsePayload;
    }
}
