/*
 * Wraps one SQLSelect batch item. The payload's first child is a row count, and every later child
 * is an SQLResultSet structure. Each result set becomes one name-to-value map, appended to
 * resultSet in order.
 */
package com.datastax.dse.byos.shade.com.cryptsoft.kmip;

import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Operation;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Tag;
import com.datastax.dse.byos.shade.com.cryptsoft.kmip.enm.Type;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SQLSelectResponse extends TTLV {

    private static final Operation OPERATION = Operation.SQLSelect;

    private ResponseBatchItem batchItem;
    private TTLV payload;
    private int rowCount;
    /**
     * Holds one map per result set child; empty when there is no payload.
     */
    private List<Map<String, Object>> resultSet = new ArrayList<Map<String, Object>>();

    public SQLSelectResponse(ResponseBatchItem item) {
        super(item);
        batchItem = item;
        get(0).validate(OPERATION.name() + "Operation", OPERATION);
        payload = item.getResponsePayload();
        if (payload != null) {
            payload.validate(OPERATION.name() + "Payload", Tag.ResponsePayload, Type.Structure, 1, 0);
            int i = 0;
            payload.get(i).validate(OPERATION.name() + "PayloadRowCount", Tag.SQLRowCount, Type.Integer, 0, 0);
            // The post-increment reads index 0 and leaves i at 1 for the result sets. For a
            // payload of RowCount 2, ResultSet, ResultSet, rowCount is 2 and resultSet gets two
            // maps; rowCount is not compared with the number of maps.
            rowCount = payload.get(i ++).getValueInt();
            while (i < payload.split().size()) {
                payload.get(i).validate(OPERATION.name() + "PayloadResultSet", Tag.SQLResultSet, Type.Structure, 0, 0);
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                resultSet.add(map);
                for (TTLV record : payload.get(i).split()) {
                    Att att = new Att(record);
                    // A repeated name within one row overwrites the earlier value in that row's
                    // map.
                    map.put(att.getAttributeName(), att.getAttributeValue().getValueObject());
                }
                i += 1;
            }
        }
    }

    public ResponseBatchItem getBatchItem() {
        return batchItem;
    }

    public int getRowCount() {
        return rowCount;
    }

    public List<Map<String, Object>> getResultSet() {
        return resultSet;
    }
}
