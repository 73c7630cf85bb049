/*
 * Defines a backend query over a vertex's adjacency list. The query is turned into a CQL statement
 * for each vertex, and it reports its ordering, limit, direction, partitioning, index use and
 * caching. EMPTY is a shared query that stands for no results at all.
 */
package com.datastax.bdp.graph.impl.data.adjacency;

import com.bpodgursky.jbool_expressions.Literal;
import com.datastax.bdp.gcore.datastore.CqlStatement;
import com.datastax.bdp.gcore.datastore.CrudQueryBuilder;
import com.datastax.bdp.gcore.datastore.SingleCqlStatement;
import com.datastax.bdp.graph.api.DsegVertex;
import com.datastax.bdp.graph.impl.query.BackendQuery;
import com.datastax.bdp.graph.impl.query.util.ExpressionPredicate;
import com.datastax.bdp.graph.impl.schema.internal.RelationType;

import java.time.Duration;

import org.apache.tinkerpop.gremlin.structure.Direction;

public interface AdjacencyListQuery extends BackendQuery<AdjacencyListQuery> {
    /**
     * A query with no results: isEmpty is true and it has no limit, since getLimit gives
     * Integer.MAX_VALUE and updateLimit returns the same instance. It is also uncached, and
     * getStatement throws, so callers test isEmpty before building a statement.
     */
    AdjacencyListQuery EMPTY =
            new AdjacencyListQuery() {
                private ExpressionPredicate FALSE =
                        new ExpressionPredicate(Literal.getFalse());

                @Override
                public CrudQueryBuilder.OrderSetting getOrder() {
                    // No ordering is reported, so callers of getOrder must handle null.
                    return null;
                }

                @Override
                public boolean subsumes(final AdjacencyListQuery other) {
                    // Compared by reference, so EMPTY subsumes only itself.
                    return other == EMPTY;
                }

                @Override
                public SingleCqlStatement getStatement(final DsegVertex vertex, boolean isPVT) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public String toString(DsegVertex vertex) {
                    return "EMPTY";
                }

                @Override
                public boolean isPartitioned() {
                    return false;
                }

                @Override
                public boolean usesIndex() {
                    return false;
                }

                @Override
                public boolean isEmpty() {
                    return true;
                }

                @Override
                public RelationType.Category getResultType() {
                    return null;
                }

                @Override
                public Duration getCacheTime() {
                    return Duration.ZERO;
                }

                @Override
                public Direction direction() {
                    // Reports BOTH because it is tied to no particular direction.
                    return Direction.BOTH;
                }

                @Override
                public AdjacencyListQuery updateLimit(int newLimit) {
                    return this;
                }

                @Override
                public boolean hasLimit() {
                    return false;
                }

                @Override
                public int getLimit() {
                    return Integer.MAX_VALUE;
                }
            };

    /** @return {@link CrudQueryBuilder.OrderSetting} object describing the query ordering */
    CrudQueryBuilder.OrderSetting getOrder();

    boolean subsumes(AdjacencyListQuery other);

    /**
     * @param vertex {@link DsegVertex} with which to fill in place holders
     * @return {@link CqlStatement} represented by this object
     */
    CqlStatement getStatement(DsegVertex vertex, boolean isPVT);

    /**
     * @param vertex {@link DsegVertex} with which to fill in place holders
     * @return String representation of this query
     */
    String toString(DsegVertex vertex);

    boolean isPartitioned();

    boolean usesIndex();

    boolean isEmpty();

    /**
     * @return Category of results returned by this query
     */
    RelationType.Category getResultType();

    /**
     * Derived from getCacheTime: any non-zero duration means the cache is used. EMPTY returns
     * Duration.ZERO, so it never uses the cache.
     */
    default boolean usesCache() {
        return !getCacheTime().equals(Duration.ZERO);
    }

    Duration getCacheTime();

    Direction direction();
}
