/*
 * Result set whose elements are the vertex ids an index query matched.
 */
package com.datastax.bdp.graph.impl.data.index;

import com.datastax.bdp.graph.impl.data.ResultSet;
import com.datastax.bdp.graph.impl.element.vertex.id.VertexIdInternal;

public interface IndexResultSet extends ResultSet<VertexIdInternal> {

}
