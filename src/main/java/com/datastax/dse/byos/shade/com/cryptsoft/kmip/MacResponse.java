package com.datastax.dse.byos.shade.com.cryptsoft.kmip;

import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Operation;

/**
 * The typed view of a batch item of the given operation (MAC or MACVerify); its payload is left as sent.
 */
public class MacResponse extends TTLV {

    public MacResponse(Operation operation, ResponseBatchItem item) {
        super(item);
        get(0).validate(operation.name() + "Operation", operation);
    }
}
