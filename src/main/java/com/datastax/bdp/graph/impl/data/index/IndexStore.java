/*
 * Declares the two ways to find vertex ids: build an IndexQuery, either a scan of one vertex label
 * or a lookup on one vertex index with a condition, sort order and limit, then run it through
 * query under a Context.
 */
package com.datastax.bdp.graph.impl.data.index;

import com.bpodgursky.jbool_expressions.Expression;
import com.datastax.bdp.gcore.context.Context;
import com.datastax.bdp.gcore.datastore.DataStoreException;
import com.datastax.bdp.graph.api.DsegVertex;
import com.datastax.bdp.graph.impl.query.condition.order.OrderList;
import com.datastax.bdp.graph.impl.schema.internal.VertexIndexInternal;
import com.datastax.bdp.graph.impl.schema.internal.VertexLabelInternal;

/**
 * Finds vertex ids through the vertex indexes, or by scanning a vertex label.
 */
public interface IndexStore {

    IndexResultSet query(Context queryContext, IndexQuery query) throws DataStoreException;

    IndexQuery buildScanQuery(VertexLabelInternal vertexLabel, int limit);

    IndexQuery buildIndexQuery(VertexIndexInternal index, Expression<DsegVertex> condition, OrderList orders, int limit,
                               boolean bypassSearchFilterCache);
}
