package com.datastax.bdp.gcore.datastore;

import com.datastax.bdp.search.solr.SolrQueries;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * This class helps to construct CRUD (Create, Read, Update, Delete) CQL queries. Before building the query, you
 * must specify the type of query (SELECT, UPDATE, etc..) and then provide necessary modifiers for that type of
 * query.
 * 
 * Example: if you want to select all columns based on 3 key conditions, you would have a code segment as follows:
 * 
 * <pre>
 * select().keyspace("foo").table("bar")
 *     .allColumns()
 *     .andEqualCondition(first)
 *     .andEqualCondition(second)
 *     .andEqualCondition(third);
 * 
 * SELECT * FROM foo.bar WHERE first = ? AND second = ? AND third = ?;
 * 
 * </pre>
 * 
 * Range conditions are added with andSmallerCondition and andLargerCondition; the boolean argument selects
 * whether the comparison is inclusive. For example:
 * 
 * <pre>
 * andSmallerCondition(column, false);  // column &lt; ?
 * andLargerCondition(column, true);    // column &gt;= ?
 * </pre>
 * 
 */
public final class CrudQueryBuilder extends QueryBuilder<CrudQueryBuilder>
{
    /**
     * The types of supported queries
     */
    public static enum Mode
    {
        SELECT, UPDATE, DELETE, INSERT, TRUNCATE
    }

    /**
     * Defines the column and order of an ordered select query
     */
    public static class OrderSetting
    {
        final Column column;
        final Order order;

        public OrderSetting(Column column, Order order)
        {
            this.column = column;
            this.order = order;
        }
    }

    // The target table where the query will operate on
    private String table;

    // The type of query to create (e.g., SELECT, UPDATE, etc..)
    private final Mode queryMode;

    // Number of expected binding variables
    private int numBindings;

    // Number of columns, used for the INSERT placeholders
    private int numColumns;

    // The builder where column information is set
    private StringBuilder columns;

    // The builder where condition information is set
    private StringBuilder condition;

    // The list where ordering information is set
    private List<OrderSetting> orders;

    // Tracks whether TTL, LIMIT, etc.. is set
    private boolean limit = false;
    private boolean ttl = false;
    private boolean timestamp = false;
    private boolean allowFiltering = false;
    private boolean ifNotExists = false;
    private boolean hasSolrQuery = false;


    /**
     * numBindings counts the '?' placeholders, and getStatement requires exactly that many values.
     * numColumns counts selected or inserted columns.
     */
    CrudQueryBuilder(Mode queryMode)
    {
        this.queryMode = queryMode;
        this.numBindings = 0;
        this.numColumns = 0;
    }

    /**
     * The string builders and order list are copied so that changes to the copy leave the original
     * untouched. OrderSetting objects are shared, and their fields are final.
     */
    CrudQueryBuilder(CrudQueryBuilder other)
    {
        this.queryMode = other.queryMode;
        this.numBindings = other.numBindings;
        this.numColumns = other.numColumns;

        if (other.keyspace() != null)
        {
            keyspace(other.keyspace());
        }
        // table(String) rejects blank names, so an unset table is skipped rather than copied.
        if (other.table() != null)
        {
            table(other.table());
        }
        if (other.columns != null)
        {
            this.columns = new StringBuilder(other.columns);
        }
        else
        {
            this.columns = null;
        }
        if (other.condition != null)
        {
            this.condition = new StringBuilder(other.condition);
        }
        else
        {
            this.condition = null;
        }
        if (other.orders != null)
        {
            this.orders = new ArrayList<>(other.orders);
        }
        else
        {
            this.orders = null;
        }
        this.limit = other.limit;
        this.ttl = other.ttl;
        this.timestamp = other.timestamp;
        this.allowFiltering = other.allowFiltering;
        this.ifNotExists = other.ifNotExists;
        this.hasSolrQuery = other.hasSolrQuery;
    }


    /**
     * Sets the keyspace of the query.
     */
    @Override
    public CrudQueryBuilder keyspace(String keyspace)
    {
        return super.keyspace(keyspace);
    }
    
    /**
     * Sets the table of the query.
     */
    public CrudQueryBuilder table(String table)
    {
        // When this builder is immutable, each modifier applies to a clone and returns it, so
        // callers must keep the returned builder.
        if (isImmutable())
        {
            return clone().table(table);
        }
        Preconditions.checkArgument(StringUtils.isNotBlank(table));
        this.table = table;
        return this;
    }

    protected String table()
    {
        return table;
    }

    /**
     * Specifies whether to perform ascending or descending order.
     * 
     */
    public CrudQueryBuilder order(Column column, Order order)
    {
        if (isImmutable())
        {
            return clone().order(column, order);
        }
        Preconditions.checkArgument(order != null && column != null);
        // Orders are allowed only on SELECT. andSolrCondition reads them when it is called, so
        // orders added after it do not reach the Solr sort.
        Preconditions.checkArgument(queryMode == Mode.SELECT);
        if (orders == null)
        {
            orders = new ArrayList<>(5);
        }
        orders.add(new OrderSetting(column, order));
        return this;
    }
    
    /**
     * Adds a LIMIT flag to a query
     */
    public CrudQueryBuilder limit()
    {
        if (isImmutable())
        {
            return clone().limit();
        }
        Preconditions.checkArgument(queryMode == Mode.SELECT);
        this.limit = true;
        // Each flag adds one placeholder. Its position in the values follows its position in the
        // query text, not the order of the calls.
        this.numBindings++;
        return this;
    }

    /**
     * Adds a TTL flag to a query
     */
    public CrudQueryBuilder ttl()
    {
        if (isImmutable())
        {
            return clone().ttl();
        }
        Preconditions.checkArgument(queryMode == Mode.UPDATE || queryMode == Mode.INSERT);
        this.ttl = true;
        this.numBindings++;
        return this;
    }

    /**
     * Adds a TIMESTAMP flag to a query
     */
    public CrudQueryBuilder timestamp()
    {
        if (isImmutable())
        {
            return clone().timestamp();
        }
        Preconditions.checkArgument(queryMode == Mode.UPDATE || queryMode == Mode.INSERT || queryMode == Mode.DELETE);
        this.timestamp = true;
        this.numBindings++;
        return this;
    }

    /**
     * Adds the ALLOW FILTERING flag. This flag ensures that a query is executed even with a degradation in
     * performance. Without this flag, a select query is rejected if it doesn't specify the partition key in order
     * to ensure the query is efficient.
     */
    public CrudQueryBuilder allowFiltering(boolean allowFiltering)
    {
        if (isImmutable())
        {
            return clone().allowFiltering(allowFiltering);
        }
        Preconditions.checkArgument(queryMode == Mode.SELECT);
        this.allowFiltering = allowFiltering;
        return this;
    }

    /**
     * Performs an insert only if the element doesn't already exists in the database. Equivalent to the CQL flag
     * IF NOT EXISTS.
     */
    public CrudQueryBuilder ifNotExists(boolean ifNotExists)
    {
        if (isImmutable())
        {
            return clone().ifNotExists(ifNotExists);
        }
        Preconditions.checkArgument(queryMode == Mode.INSERT);
        this.ifNotExists = ifNotExists;
        return this;
    }
    
    /**
     * Selects a column to be set when performing an UPDATE query.
     */
    public CrudQueryBuilder setColumn(Column column)
    {
        if (isImmutable())
        {
            return clone().setColumn(column);
        }
        Preconditions.checkArgument(queryMode == Mode.UPDATE && column != null);

        // Only the first column is written without a leading separator, giving "a = ?, b = ?".
        boolean hasPrevious = true;
        if (columns == null)
        {
            columns = new StringBuilder();
            hasPrevious = false;
        }
        if (hasPrevious)
        {
            columns.append(", ");
        }
        columns.append(column.cqlName()).append(" = ?");
        this.numBindings++;
        return this;
    }
    
    /**
     * Selects a count() aggregation of rows when performing a SELECT query.
     */
    public CrudQueryBuilder addCount()
    {
        if (isImmutable())
        {
            return clone().addCount();
        }

        // Must be the first and only column. It counts as one column and takes no binding.
        Preconditions.checkState(columns == null);
        this.columns = new StringBuilder();
        columns.append("count(*)");

        this.numColumns++;
        return this;
    }

    /**
     * Adds a column to a DELETE, SELECT or INSERT query.
     */
    public CrudQueryBuilder addColumn(Column column)
    {
        if (isImmutable())
        {
            return clone().addColumn(column);
        }

        Preconditions.checkArgument(queryMode == Mode.DELETE || queryMode == Mode.SELECT || queryMode == Mode.INSERT);
        Preconditions.checkArgument(column != null);

        boolean hasPrevious = true;
        if (columns == null)
        {
            columns = new StringBuilder();
            hasPrevious = false;
        }
        if (hasPrevious)
        {
            columns.append(", ");
        }
        columns.append(column.cqlName());
        this.numColumns++;
        // Only INSERT takes a value per column; for SELECT and DELETE the names are just listed.
        if (queryMode == Mode.INSERT)
        {
            this.numBindings++;
        }
        return this;
    }

    /**
     * Selects all columns to be retrieved when performing a SELECT query.
     */
    public CrudQueryBuilder allColumns()
    {
        if (isImmutable())
        {
            return clone().allColumns();
        }
        Preconditions.checkArgument(queryMode == Mode.SELECT);
        // isBlank also accepts null, so "*" is allowed only while no column has been added.
        Preconditions.checkArgument(StringUtils.isBlank(columns));
        columns = new StringBuilder();
        columns.append("*");
        return this;
    }

    /**
     * Adds an EQUAL condition for the column specified by the key column.
     */
    public CrudQueryBuilder andEqualCondition(Column column)
    {
        return andCondition(column, " =");
    }

    /**
     * Adds a LARGER condition for the column specified by the key column. If "inclusive" is true, then both
     * EQUAL and LARGER conditions are set.
     */
    public CrudQueryBuilder andLargerCondition(Column column, boolean inclusive)
    {
        if (inclusive)
        {
            return andCondition(column, " >=");
        }
        else
        {
            return andCondition(column, " >");
        }
    }

    /**
     * Adds a SMALLER condition for the column specified by the key column. If "inclusive" is true, then both
     * EQUAL and SMALLER conditions are set.
     */
    public CrudQueryBuilder andSmallerCondition(Column column, boolean inclusive)
    {
        if (inclusive)
        {
            return andCondition(column, " <=");
        }
        else
        {
            return andCondition(column, " <");
        }
    }

    private CrudQueryBuilder andCondition(Column column, String comparator)
    {
        if (isImmutable())
        {
            return clone().andCondition(column, comparator);
        }
        Preconditions.checkArgument(queryMode != Mode.INSERT);
        Preconditions.checkArgument(column != null);

        boolean hasPrevious = true;
        if (condition == null)
        {
            condition = new StringBuilder();
            hasPrevious = false;
        }
        if (hasPrevious)
        {
            condition.append(" AND ");
        }
        // The comparator includes its leading space, giving e.g. "k >= ?".
        condition.append(column.cqlName()).append(comparator).append(" ?");
        this.numBindings++;
        return this;
    }
    
    /**
     * Adds an IN condition on the column specifying the key to be used.
     */
    public CrudQueryBuilder andInCondition(Column column, int setSize)
    {
        if (isImmutable())
        {
            return clone().andInCondition(column, setSize);
        }
        Preconditions.checkArgument(setSize > 0);

        // A single value is written as equality instead of a one-element IN list.
        if (setSize == 1)
        {
            andEqualCondition(column);
        }
        else
        {
            andCondition(column, " IN");
            // andCondition wrote "k IN ?". Removing the '?' leaves "k IN " for the list. With
            // setSize 3 this gives "k IN (?, ?, ?)" and a net gain of 3 bindings.
            condition.deleteCharAt(condition.length() - 1);
            numBindings = numBindings - 1 + setSize;
            condition.append("(");
            for (int count = 0; count < setSize; count++)
            {
                if (count > 0)
                {
                    condition.append(", ");
                }
                condition.append("?");
            }
            condition.append(")");
        }
        return this;
    }

    /**
     * Adds an AND SOLR condition to the CQL query.
     * The Solr query is written inline, so it takes no binding.
     */
    public CrudQueryBuilder andSolrCondition(List<String> filters)
    {
        if (isImmutable())
        {
            return clone().andSolrCondition(filters);
        }
        andEqualCondition(Column.SOLR_CQL_COLUMN);
        // The '?' from andEqualCondition is removed and its binding undone, leaving "solr_query =
        // " followed by the inline literal. With no filters this gives solr_query = '{"q":"*:*"}'.
        condition.deleteCharAt(condition.length() - 1);
        numBindings--;

        if (filters.isEmpty())
        {
            condition.append("'{\"q\":\"*:*\"");
        }
        else
        {
            // Build a JSON array of the escaped, quoted filters:
            String filtersAsString = '[' + filters.stream()
                                                  .map(SolrQueries.ESCAPE_JSON_FOR_CQL::translate)
                                                  .map(filter -> '"' + filter + '"')
                                                  .collect(Collectors.joining(",")) + ']';
            condition.append(String.format("'{\"q\":\"*:*\", \"fq\":%s", SolrQueries.escapeCqlChars(filtersAsString)));
        }

        if (hasOrder())
        {
            StringJoiner joinedOrders = new StringJoiner(", ");
            for (OrderSetting order : orders)
            {
                // The sort uses the raw column name and the lower-cased order name, whereas ORDER
                // BY uses cqlName and the name as is.
                joinedOrders.add(String.format("%s %s", order.column.name(), order.order.toString().toLowerCase()));
            }
            condition.append(String.format(", \"sort\":\"%s\"", joinedOrders.toString()));
        }
        condition.append("}'");
        // getStatement then uses ofSolr, which requires "solr_query" in the text, and getQuery
        // leaves out ORDER BY.
        hasSolrQuery = true;
        return this;
    }

    /**
     * @param  bindings query binding values, if applicable.
     * @return A {@link CqlStatement} for this builder.  Does not copy the builder, so should not be given to
     *         another thread.
     */
    public CqlStatement getStatement(Object ... bindings)
    {
        String queryStr = getQuery();
        // The number of values passed must equal numBindings.
        if ((numBindings == 0 && bindings == null) || bindings.length == numBindings)
        {
            if (hasSolrQuery)
            {
                return CqlStatement.ofSolr(queryStr).bind(bindings);
            }
            else
            {
                return CqlStatement.of(queryStr).bind(bindings);
            }
        }
        else
        {
            throw new IllegalArgumentException(String.format("Provided bindings [%s] don't match number of expected bindings [%s] in query: %s",
                                                             Arrays.toString(bindings), numBindings, queryStr));
        }
    }

    private void appendOptions(StringBuilder queryStr)
    {
        // With both flags set this gives "USING TTL ? AND TIMESTAMP ?". In UPDATE and DELETE this
        // comes before SET and WHERE, so these values are bound before the column and condition
        // values. In INSERT it follows VALUES and IF NOT EXISTS.
        if (ttl || timestamp)
        {
            queryStr.append(" USING ");
            if (ttl)
            {
                queryStr.append("TTL ?");
                if (timestamp)
                {
                    queryStr.append(" AND ");
                }
            }
            if (timestamp)
            {
                queryStr.append("TIMESTAMP ?");
            }
        }
    }

    private String qualifiedTable()
    {
        // The keyspace and table are escaped separately so that each part is quoted as needed.
        return DataStore.escapeName(keyspace()) + "." + DataStore.escapeName(table());
    }

    /**
     * @return The string representation of this query
     */
    public String getQuery()
    {
        // Every mode, including TRUNCATE, needs a keyspace and a table.
        Preconditions.checkArgument(StringUtils.isNotBlank(keyspace()));
        Preconditions.checkArgument(StringUtils.isNotBlank(table()));

        StringBuilder queryStr = new StringBuilder();
        switch (queryMode)
        {
            case UPDATE:
                {
                    Preconditions.checkArgument(StringUtils.isNotBlank(columns));

                    queryStr.append("UPDATE ").append(qualifiedTable());
                    appendOptions(queryStr);
                    queryStr.append(" SET ").append(columns);
                    break;
                }
            case DELETE:
                {
                    queryStr.append("DELETE ");
                    // In CQL, a DELETE without columns removes the whole row.
                    if (StringUtils.isNotBlank(columns))
                    {
                        queryStr.append(columns);
                    }
                    queryStr.append(" FROM ").append(qualifiedTable());
                    appendOptions(queryStr);
                    break;
                }
            case TRUNCATE:
                {
                    queryStr.append("TRUNCATE ");
                    queryStr.append(qualifiedTable());
                    break;
                }
            case SELECT:
                {
                    Preconditions.checkArgument(StringUtils.isNotBlank(columns));

                    queryStr.append("SELECT ").append(columns);
                    queryStr.append(" FROM ").append(qualifiedTable());
                    break;
                }
            case INSERT:
                {
                    Preconditions.checkArgument(StringUtils.isNotBlank(columns) && numColumns > 0);

                    queryStr.append("INSERT INTO ").append(qualifiedTable()).append(" (").append(columns).append(")").append(" VALUES ");
                    queryStr.append("(");
                    // There is one placeholder per added column; with 3 columns this gives "VALUES
                    // (?, ?, ?)".
                    for (int i = 0; i < numColumns; i++)
                    {
                        if (i > 0)
                        {
                            queryStr.append(", ");
                        }
                        queryStr.append("?");
                    }
                    queryStr.append(")");
                    if (ifNotExists)
                    {
                        // IF NOT EXISTS must come before USING.
                        queryStr.append(" IF NOT EXISTS");
                    }
                    appendOptions(queryStr);
                    break;
                }
            default:
                throw new AssertionError("Unrecongized query mode: " + queryMode);
        }

        // SELECT, UPDATE and DELETE require at least one condition, or an IllegalArgumentException
        // is thrown. INSERT and TRUNCATE never get a WHERE clause.
        if (queryMode != Mode.INSERT && queryMode != Mode.TRUNCATE)
        {
            Preconditions.checkArgument(StringUtils.isNotBlank(condition));
            queryStr.append(" WHERE ").append(condition);
        }

        if (queryMode == Mode.SELECT)
        {
            // The clauses follow CQL order: ORDER BY, then LIMIT, then ALLOW FILTERING.
            if (hasOrder() && !hasSolrQuery)
            {
                queryStr.append(" ORDER BY ");
                for (int i = 0; i < orders.size(); i++)
                {
                    if (i > 0)
                    {
                        queryStr.append(", ");
                    }
                    OrderSetting order = orders.get(i);
                    queryStr.append(order.column.cqlName()).append(" ").append(order.order.toString());
                }
            }
            if (limit)
            {
                queryStr.append(" LIMIT ?");
            }
            if (allowFiltering)
            {
                queryStr.append(" ALLOW FILTERING");
            }
        }
        queryStr.append(";");

        return queryStr.toString();
    }

    @Override
    public CrudQueryBuilder clone()
    {
        return new CrudQueryBuilder(this);
    }

    /**
     * Initializes a SELECT type query builder. Once initialized, you can use any of the modifiers described above
     * with the exception of TTL.
     * 
     * @return new query builder
     */
    public static CrudQueryBuilder select()
    {
        return new CrudQueryBuilder(Mode.SELECT);
    }

    /**
     * Initializes a UPDATE type query builder. The list of columns used for update has to be explicitely defined
     * before building the query.
     */
    public static CrudQueryBuilder update()
    {
        return new CrudQueryBuilder(Mode.UPDATE);
    }

    /**
     * Initializes a INSERT type query builder. All columns are automatically used for insertion based on the number
     * of defined columns.
     */
    public static CrudQueryBuilder insert()
    {
        return new CrudQueryBuilder(Mode.INSERT);
    }

    /**
     * Initializes a DELETE type query builder.
     */
    public static CrudQueryBuilder delete()
    {
        return new CrudQueryBuilder(Mode.DELETE);
    }

    /**
     * Initializes a TRUNCATE type query builder.
     */
    public static CrudQueryBuilder truncate()
    {
        return new CrudQueryBuilder(Mode.TRUNCATE);
    }

    private boolean hasOrder()
    {
        return orders != null && !orders.isEmpty();
    }
}
