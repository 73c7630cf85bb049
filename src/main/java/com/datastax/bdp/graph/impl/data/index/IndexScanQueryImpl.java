/*
 * Builds a CQL statement that reads the label's property table for the rows whose property key id
 * is the schema's implicit vertex-exists key, selecting either the id columns or a count, up to
 * the limit. With no index behind it, the index and type are null, the cache time is zero, and it
 * reports itself as a scan query.
 */
package com.datastax.bdp.graph.impl.data.index;

import com.datastax.bdp.gcore.datastore.Column;
import com.datastax.bdp.gcore.datastore.CqlStatement;
import com.datastax.bdp.gcore.datastore.CrudQueryBuilder;
import com.datastax.bdp.graph.api.model.VertexIndex;
import com.datastax.bdp.graph.impl.data.QueryUtils;
import com.datastax.bdp.graph.impl.schema.ColumnDefinitions;
import com.datastax.bdp.graph.impl.schema.internal.RelationType;
import com.datastax.bdp.graph.impl.schema.internal.VertexIndexInternal;
import com.datastax.bdp.graph.impl.schema.internal.VertexLabelInternal;

import java.time.Duration;

/**
 * All vertices of a label: the ids of the rows that mark a vertex as existing in the label's
 * property table. No index is used and nothing is cached.
 */
public class IndexScanQueryImpl extends AbstractIndexQueryImpl {

    private final VertexLabelInternal vertexLabel;

    public IndexScanQueryImpl(String keyspace, VertexLabelInternal vertexLabel, int limit) {
        super(keyspace, limit);
        this.vertexLabel = vertexLabel;
    }

    private IndexScanQueryImpl(IndexScanQueryImpl clone, int newLimit) {
        super(clone, newLimit);
        this.vertexLabel = clone.vertexLabel;
    }

    @Override
    public CqlStatement getStatement() {
        CrudQueryBuilder qb = getQueryBuilder().table(QueryUtils.getTableName(vertexLabel, RelationType.Category.PropertyKey));
        if (isCount()) {
            qb.addCount();
        } else {
            for (Column<?> column : vertexLabel.idColumns()) qb.addColumn(column);
        }
        // This equality on the property key id is the only condition, with no vertex id to narrow
        // the read, so filtering is allowed and the whole table is scanned.
        qb.andEqualCondition(ColumnDefinitions.PROPERTY_KEY_ID).allowFiltering(true);
        // Two bindings, in order: the vertex-exists key's id for the condition, then the limit.
        return qb.getStatement(vertexLabel.schema().implicits().vertexExists().id().getId(), getLimit());
    }

    @Override
    public VertexLabelInternal vertexLabel() {
        return vertexLabel;
    }

    @Override
    public VertexIndexInternal getIndex() {
        // Callers that read the index or the type of a scan query get null, as there is no index
        // behind it.
        return null;
    }

    @Override
    public VertexIndex.Type getType() {
        return null;
    }

    @Override
    public Duration getCacheTime() {
        return Duration.ZERO;
    }

    @Override
    public IndexQuery updateLimit(int limit) {
        // Returns a new query with the given limit; the label is shared and the original is
        // unchanged.
        return new IndexScanQueryImpl(this, limit);
    }

    @Override
    public boolean isScanQuery() {
        return true;
    }
}
