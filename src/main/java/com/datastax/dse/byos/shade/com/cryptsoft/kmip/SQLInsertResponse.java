/*
 * Wraps one SQLInsert batch item, checking its operation and turning an optional SQLResultSet
 * structure in the payload into a map from attribute name to value.
 */
package com.datastax.dse.byos.shade.com.cryptsoft.kmip;

import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Operation;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Tag;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Type;

import java.util.LinkedHashMap;
import java.util.Map;

public class SQLInsertResponse extends TTLV {

    private static final Operation OPERATION = Operation.SQLInsert;

    private ResponseBatchItem batchItem;
    private TTLV payload;
    /**
     * LinkedHashMap keeps entries in record order; the map stays empty when there is no payload or
     * the payload has no children.
     */
    private Map<String, Object> resultSet = new LinkedHashMap<String, Object>();

    public SQLInsertResponse(ResponseBatchItem item) {
        super(item);
        batchItem = item;
        get(0).validate(OPERATION.name() + "Operation", OPERATION);
        payload = item.getResponsePayload();
        if (payload != null) {
            payload.validate(OPERATION.name() + "Payload", Tag.ResponsePayload, Type.Structure, 0, 1);
            // Guards get(0), so an empty payload leaves the result set empty instead of failing.
            if (payload.split().size() > 0) {
                payload.get(0).validate(OPERATION.name() + "PayloadResultSet", Tag.SQLResultSet, Type.Structure, 0, 0);
                for (TTLV record : payload.get(0).split()) {
                    Att att = new Att(record);
                    // Each record is parsed as an Att; a repeated name overwrites the earlier
                    // value.
                    resultSet.put(att.getAttributeName(), att.getAttributeValue().getValueObject());
                }
            }
        }
    }

    public ResponseBatchItem getBatchItem() {
        return batchItem;
    }

    public Map<String, Object> getResultSet() {
        return resultSet;
    }
}
