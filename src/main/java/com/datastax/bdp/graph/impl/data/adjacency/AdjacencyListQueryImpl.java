/*
 * Builds and caches the CQL select that reads one vertex's adjacency rows (edges or properties)
 * from the table of an adjacency-list index, and compares queries with each other. The constructor
 * checks the index and direction and fixes the hash code. `getStatement` has
 * `makeQueryAndBindings` build the query text and its bindings once per keyspace variant. It then
 * puts the vertex's id parts in front of those bindings and sets the last binding to this query's
 * limit. `updateLimit` clones a query and shares its cached text, while `subsumes` and `isEmpty`
 * let callers answer a query from another query's result or skip it.
 */
package com.datastax.bdp.graph.impl.data.adjacency;

import com.datastax.bdp.gcore.datastore.Column;
import com.datastax.bdp.gcore.datastore.CqlStatement;
import com.datastax.bdp.gcore.datastore.CrudQueryBuilder;
import com.datastax.bdp.graph.api.DsegVertex;
import com.datastax.bdp.graph.api.model.Cardinality;
import com.datastax.bdp.graph.impl.data.DDLQueryBuilder;
import com.datastax.bdp.graph.impl.data.QueryUtils;
import com.datastax.bdp.graph.impl.element.ElementIdMapper;
import com.datastax.bdp.graph.impl.element.vertex.id.VertexIdInternal;
import com.datastax.bdp.graph.impl.query.condition.interval.Interval;
import com.datastax.bdp.graph.impl.query.condition.interval.PointInterval;
import com.datastax.bdp.graph.impl.query.condition.interval.RangeInterval;
import com.datastax.bdp.graph.impl.query.condition.order.OrderList;
import com.datastax.bdp.graph.impl.schema.ColumnDefinitions;
import com.datastax.bdp.graph.impl.schema.PredefinedPropertyKey;
import com.datastax.bdp.graph.impl.schema.internal.PropertyKeyInternal;
import com.datastax.bdp.graph.impl.schema.internal.RelationType;
import com.datastax.bdp.graph.impl.schema.internal.SchemaInternal;
import com.datastax.bdp.graph.impl.schema.internal.VertexLabelInternal;
import com.datastax.bdp.graph.impl.tinkerpop.TPHelper;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;
import com.datastax.dse.byos.shade.com.google.common.collect.ObjectArrays;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.tinkerpop.gremlin.structure.Direction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of adjacency list queries that can return edge/relation queries as well as
 * properties. These queries have a vertex and direction and the graph store internally adds the
 * vertex id and direction to the query before it is executed.
 *
 * @see AdjacencyListIndex
 */
public class AdjacencyListQueryImpl implements AdjacencyListQuery {
  private static final Logger logger =
      LoggerFactory.getLogger(AdjacencyListQueryImpl.class);

  /**
   * Used only to look up the implicit keys and vertex labels while building conditions; it takes
   * no part in `equals` or `hashCode`.
   */
  private final SchemaInternal schema;
  private final String keyspace;
  private final AdjacencyListIndex adjListIndex;
  private final Direction direction;
  private final Map<PropertyKeyInternal, Interval> conditions;
  private final OrderList orders;
  private final int limit;

  /**
   * Both stay null until the first `getStatement` call. `bindings` holds every parameter except
   * the vertex id parts, and the limit is always its last element.
   */
  private String query = null;
  private Object[] bindings = null;

  /**
   * Records whether the cached `query` targets the PVT keyspace. A call with the other flag value
   * rebuilds the query text and bindings.
   */
  private boolean queryIsPVT;

  /**
   * Every field that feeds the hash is final, so the value is computed once per constructor and
   * never changes.
   */
  private int hashCode;

  public AdjacencyListQueryImpl(
      AdjacencyListIndex adjListIndex,
      Direction direction,
      Map<PropertyKeyInternal, Interval> conditions,
      OrderList orders,
      int limit,
      String keyspace,
      SchemaInternal schema) {

    // The index must be non-null and must support the direction. An index without a relation type
    // is accepted only for BOTH or for property-key indexes.
    Preconditions.checkArgument(adjListIndex != null);
    Preconditions.checkArgument(adjListIndex.supportsDirection(direction));
    Preconditions.checkArgument(
        adjListIndex.hasRelationType()
            || direction == Direction.BOTH
            || adjListIndex.category().isPropertyKey());

    this.schema = schema;
    this.keyspace = keyspace;
    this.adjListIndex = adjListIndex;
    this.direction = direction;
    this.conditions = conditions;
    this.orders = orders;
    this.limit = limit;

    computeHashCode();
  }

  // Constructor for cloning a query while resetting the limit
  public AdjacencyListQueryImpl(AdjacencyListQueryImpl clone, int newLimit) {
    // The cached query text and bindings are shared with the source. They still hold the source's
    // limit, which `getStatement` overwrites.
    this.schema = clone.schema;
    this.keyspace = clone.keyspace;
    this.adjListIndex = clone.adjListIndex;
    this.direction = clone.direction;
    this.conditions = clone.conditions;
    this.orders = clone.orders;
    this.query = clone.query;
    this.bindings = clone.bindings;
    this.queryIsPVT = clone.queryIsPVT;
    // Unlike the main constructor, this one requires a positive limit. It does not re-check the
    // index and direction, because they come from an already checked query.
    Preconditions.checkArgument(newLimit > 0);
    this.limit = newLimit;

    computeHashCode();
  }

  /**
   * The query text and bindings are built on the first call and reused on every later call for
   * the same keyspace.
   */
  private void makeQueryAndBindings(boolean isPVT) {
    // The cache is reused only when the PVT flag matches the one it was built with.
    if (query != null && bindings != null && queryIsPVT == isPVT) {
      return;
    }
    List<Object> parameters = new ArrayList<>();
    CrudQueryBuilder qb = CrudQueryBuilder.select();
    // For PVT the keyspace name is derived from the plain keyspace, so the same query object can
    // serve either keyspace.
    String finalKeyspaceName =
        isPVT ? DDLQueryBuilder.Keyspace.Pvt.keyspace(keyspace) : keyspace;
    qb.keyspace(finalKeyspaceName).table(adjListIndex.getTableName());
    qb.allColumns();
    // The vertex id condition is written first, so its placeholders come before every other
    // parameter. This is why `getStatement` puts the vertex sub-ids in front.
    QueryUtils.writeVertexIdCondition(qb, adjListIndex.vertexLabel());
    if (adjListIndex.hasRelationType()) {
      RelationType type = adjListIndex.relationType();
      int typeId = type.id().getId();
      if (type.category().isEdgeLabel()) {
        // Cached queries and BOTH queries read rows of both directions for this label. For type id
        // t, two compressed ids, (OUT, t) and (IN, t), are bound into one IN clause. Otherwise a
        // single id for the query's direction is bound.
        if (adjListIndex.isCached() || direction == Direction.BOTH) {
          qb.andInCondition(ColumnDefinitions.EDGE_LABEL_ID, 2);
          parameters.add(QueryUtils.getCompressedEdgeLabelId(Direction.OUT, typeId));
          parameters.add(QueryUtils.getCompressedEdgeLabelId(Direction.IN, typeId));
        } else {
          qb.andEqualCondition(ColumnDefinitions.EDGE_LABEL_ID);
          parameters.add(QueryUtils.getCompressedEdgeLabelId(direction, typeId));
        }
      } else {
        qb.andEqualCondition(ColumnDefinitions.PROPERTY_KEY_ID);
        parameters.add(typeId);
      }
    }
    // Conditions and orders are turned into CQL only when the index pushes constraints down.
    // Otherwise the map and list must be empty.
    Preconditions.checkState(conditions.isEmpty() || adjListIndex.pushesDownConstraints());
    conditions.forEach(
        (PropertyKeyInternal pKey, Interval interval) -> {
          if (interval instanceof RangeInterval) {
            Preconditions.checkArgument(!(pKey instanceof PredefinedPropertyKey));
            RangeInterval range = (RangeInterval) interval;
            Object start = range.getStart();
            // A null bound means that side is open. For example, a range with start 5 and no end
            // adds only one lower-bound condition and binds only 5.
            if (start != null) {
              qb.andLargerCondition(pKey.getRelationColumn(), range.isStartInclusive());
              parameters.add(start);
            }
            Object end = range.getEnd();
            if (end != null) {
              qb.andSmallerCondition(pKey.getRelationColumn(), range.isEndInclusive());
              parameters.add(end);
            }
          } else if (interval instanceof PointInterval) {
            Collection points = ((PointInterval) interval).getPoints();
            Preconditions.checkArgument(!points.isEmpty());
            // Implicit keys support only a single value. The adjacent-id key and the
            // local-relation-id key are the only implicit keys accepted, and any other one raises
            // an `AssertionError`.
            if (!pKey.isPhysical()) {
              Preconditions.checkArgument(
                  points.size() == 1,
                  "IN clauses are not supported for implicit keys: %s",
                  pKey);
              Object value = points.iterator().next();

              // The adjacent vertex id is split into two equality conditions: the compressed id,
              // and the label id cast to short.
              if (schema.implicits().adjacentId().equals(pKey)) {
                final ElementIdMapper.VertexIdMapper vertexMapper =
                    new ElementIdMapper.VertexIdMapper(schema, true);
                VertexIdInternal vertexId = vertexMapper.apply(value);
                Preconditions.checkArgument(vertexId != null, "Invalid vertex id provided: %s", value);
                VertexLabelInternal vlabel = schema.vertexLabel(vertexId.getVertexLabelId());
                qb.andEqualCondition(ColumnDefinitions.ADJACENT_VERTEX_ID);
                parameters.add(QueryUtils.compressVertexId(vlabel, vertexId.getSubIds()));
                qb.andEqualCondition(ColumnDefinitions.ADJACENT_LABEL_ID);
                parameters.add((short) vlabel.id().getId());
              } else if (schema.implicits().localRelationId().equals(pKey)) {
                UUID rid = (UUID) value;
                // For edge indexes, the id column depends on cardinality: single-cardinality
                // labels use the simple edge id column. Property indexes use the property id
                // column.
                qb.andEqualCondition(
                    adjListIndex.category().isEdgeLabel()
                        ? (adjListIndex.relationType().cardinality() == Cardinality.Single
                            ? ColumnDefinitions.SIMPLE_EDGE_ID
                            : ColumnDefinitions.EDGE_ID)
                        : ColumnDefinitions.PROPERTY_ID);
                parameters.add(rid);
              } else throw new AssertionError(
                  "Unexpected implicit key encountered: " + pKey.name());
            } else {
              // physical property key is only queried if it is a supported condition key or
              // has a single value
              if (Arrays.asList(adjListIndex.getSupportedConditionKeys()).contains(pKey)
                  || points.size() == 1) {
                qb.andInCondition(pKey.getRelationColumn(), points.size());
                parameters.addAll(points);
              }
            }
          }
        });
    // The limit is added after all conditions, so it is always the last binding.
    qb.limit();
    parameters.add(limit);
    Preconditions.checkState(orders.isEmpty() || adjListIndex.pushesDownConstraints());
    if (!orders.isEmpty()) {
      // The clustering key columns and then the label or property-key id column are all ordered in
      // the first entry's direction. After that, each entry adds its own column until one is
      // reached that the index cannot order by.
      for (Column column : QueryUtils.clusteringKeyColumns(adjListIndex.vertexLabel())) {
        qb.order(column, orders.get(0).getOrder());
      }
      if (adjListIndex.category().isEdgeLabel()) {
        qb.order(ColumnDefinitions.EDGE_LABEL_ID, orders.get(0).getOrder());
      } else {
        qb.order(ColumnDefinitions.PROPERTY_KEY_ID, orders.get(0).getOrder());
      }
      for (OrderList.OrderEntry order : orders) {
        if (!order.getKey().isPhysical()) {
          if (schema.implicits().adjacentId().equals(order.getKey())) {
            qb.order(ColumnDefinitions.ADJACENT_VERTEX_ID, order.getOrder());
            qb.order(ColumnDefinitions.ADJACENT_LABEL_ID, order.getOrder());
          } else if (schema.implicits().localRelationId().equals(order.getKey())) {
            qb.order(
                (adjListIndex.category().isEdgeLabel()
                    ? ColumnDefinitions.EDGE_ID
                    : ColumnDefinitions.PROPERTY_ID),
                order.getOrder());
          } else throw new AssertionError(
              "Unexpected implicit key encountered: " + order.getKey());
        } else if (adjListIndex.supportsPropertyKey(order.getKey())) {
          qb.order(order.getKey().getRelationColumn(), order.getOrder());
        } else break;
      }
    }
    // Filtering is always allowed on the generated statement.
    qb.allowFiltering(true);
    bindings = parameters.toArray();
    query = qb.getQuery();
    queryIsPVT = isPVT;
  }

  @Override
  public CqlStatement getStatement(DsegVertex vertex, boolean isPVT) {
    makeQueryAndBindings(isPVT);

    // A temporary or missing vertex id has no stored rows, so it is rejected before binding.
    VertexIdInternal id = vertex.internalId();
    Preconditions.checkArgument(
        id != null && !id.isTemporary(), "Vertex does not have an assigned id");
    // For example, with sub-ids [a, b] and bindings [labelId, 10], the final bindings are [a, b,
    // labelId, 10]. A cloned query with limit 5 then replaces the trailing 10 with 5.
    Object[] finalBindings = ObjectArrays.concat(id.getSubIds(), bindings, Object.class);
    finalBindings[finalBindings.length - 1] = limit; // the last binding is the limit; use this query's

    return CqlStatement.of(query).bind(finalBindings);
  }

  @Override
  public String toString(DsegVertex vertex) {
    // Uses the plain (non-PVT) keyspace for display.
    return getStatement(vertex, false).toCompactString();
  }

  @Override
  public CrudQueryBuilder.OrderSetting getOrder() {
    // Reports the first order entry, whose direction the rows are sorted in.
    if (orders.isEmpty()) {
      // Null means no ordering was requested.
      return null;
    } else {
      final OrderList.OrderEntry entry = orders.get(0);
      return new CrudQueryBuilder.OrderSetting(entry.getKey().getRelationColumn(), entry.getOrder());
    }
  }

  @Override
  public boolean subsumes(AdjacencyListQuery other) {
    // `EMPTY` is subsumed by any query.
    if (other == EMPTY) return true;
    if (!(other instanceof AdjacencyListQueryImpl)) return false;
    AdjacencyListQueryImpl oth = (AdjacencyListQueryImpl) other;
    if (!adjListIndex.vertexLabel().equals(oth.adjListIndex.vertexLabel())) return false;
    if (adjListIndex.category() != oth.adjListIndex.category()) return false;
    // An unordered other query can be served by any order, but an ordered one needs exactly the
    // same order list.
    if (!oth.orders.isEmpty() && !oth.orders.equals(this.orders)) return false;
    if (adjListIndex.isPartitioned() != oth.adjListIndex.isPartitioned()) return false;
    // A smaller limit cannot hold all rows of a larger one. For example, limit 10 never subsumes
    // limit 20.
    if (limit < oth.limit) return false;
    // An index with no relation type, matching on label, category and partitioning, subsumes
    // whatever remains.
    if (!adjListIndex.hasRelationType()) return true;
    if (!oth.adjListIndex.hasRelationType()) return false;
    if (!adjListIndex.relationType().equals(oth.adjListIndex.relationType())) return false;
    if (!TPHelper.subsumes(direction, oth.direction)) return false;
    // Only a query without conditions can subsume another. Any condition makes the result false,
    // even when the two condition maps are equal.
    if (conditions.isEmpty()) return true;
    return false;
  }

  @Override
  public boolean isEmpty() {
    // A vertex label that is still new has no stored rows to read.
    if (adjListIndex.vertexLabel().isNew()) return true;
    for (PropertyKeyInternal key : conditions.keySet()) {
      // A physical condition key the index cannot serve makes the query empty.
      if (key.isPhysical() && !adjListIndex.supportsPropertyKey(key)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public boolean isPartitioned() {
    return adjListIndex.isPartitioned();
  }

  @Override
  public boolean usesIndex() {
    return adjListIndex.isVertexCentricIndex();
  }

  /**
   * Returns a clone of this query with a new limit.
   */
  @Override
  public AdjacencyListQuery updateLimit(int newLimit) {
    return new AdjacencyListQueryImpl(this, newLimit);
  }

  @Override
  public boolean hasLimit() {
    // `Integer.MAX_VALUE` means unlimited.
    return limit != Integer.MAX_VALUE;
  }

  @Override
  public int getLimit() {
    return limit;
  }

  public AdjacencyListIndex getAdjacencyListIndex() {
    return adjListIndex;
  }

  @Override
  public RelationType.Category getResultType() {
    return adjListIndex.category();
  }

  @Override
  public Duration getCacheTime() {
    return adjListIndex.getCacheTime();
  }

  @Override
  public Direction direction() {
    return direction;
  }

  private void computeHashCode() {
    // Uses exactly the six fields that `equals` compares. The schema and the cached query state
    // are left out.
    this.hashCode = Objects.hash(keyspace, adjListIndex, direction, conditions, orders, limit);
  }

  public SchemaInternal getSchema() {
    return schema;
  }

  public String getKeyspace() {
    return keyspace;
  }

  public Direction getDirection() {
    return direction;
  }

  public Map<PropertyKeyInternal, Interval> getConditions() {
    return conditions;
  }

  public OrderList getOrders() {
    return orders;
  }

  @Override
  public int hashCode() {
    return hashCode;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    // `isInstance` also accepts instances of subclasses of the runtime class.
    if (other == null || !getClass().isInstance(other)) return false;
    AdjacencyListQueryImpl oth = (AdjacencyListQueryImpl) other;
    return this.keyspace.equals(oth.keyspace)
            && this.adjListIndex.equals(oth.adjListIndex)
            && this.direction == oth.direction
            && this.conditions.equals(oth.conditions)
            && this.orders.equals(oth.orders)
            && this.limit == oth.limit;
  }

  @Override
  public String toString() {
    StringBuilder s = new StringBuilder();
    s.append(adjListIndex).append(":")
            .append(direction).append(":")
            .append(conditions).append(":")
            .append(limit);
    return s.toString();
  }

}
