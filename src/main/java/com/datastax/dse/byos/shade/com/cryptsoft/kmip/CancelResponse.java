package com.datastax.dse.byos.shade.com.cryptsoft.kmip;

import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Operation;

/**
 * The typed view of a Cancel batch item; its payload is left as sent.
 */
public class CancelResponse extends TTLV {

    private static final Operation OPERATION = Operation.Cancel;

    public CancelResponse(ResponseBatchItem item) {
        super(item);
        get(0).validate(OPERATION.name() + "Operation", OPERATION);
    }
}
