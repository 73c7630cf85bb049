/*
 * Stand-in for the search engine's resource manager (the search engine is not rebuilt here): each
 * core's resources (schema.xml, solrconfig.xml) are rows of solr_admin.solr_resources in the
 * database of this node, and creating, reloading or unloading a core marks it loaded or not in
 * CassandraCoreContainer.
 */
package com.datastax.bdp.search.solr.core;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.apache.cassandra.config.Schema;
import org.apache.cassandra.cql3.QueryProcessor;
import org.apache.cassandra.cql3.UntypedResultSet;
import org.apache.cassandra.db.ConsistencyLevel;

public class SolrCoreResourceManager {
    private static final String KEYSPACE = "solr_admin";
    private static final String TABLE = "solr_resources";
    private static final SolrCoreResourceManager instance = new SolrCoreResourceManager();

    public static SolrCoreResourceManager getInstance() {
        return instance;
    }

    private synchronized void maybeCreateTable() {
        if (Schema.instance.getCFMetaData(KEYSPACE, TABLE) != null)
            return;
        QueryProcessor.process("CREATE KEYSPACE IF NOT EXISTS " + KEYSPACE
                               + " WITH replication = {'class': 'SimpleStrategy', 'replication_factor': 1}", ConsistencyLevel.ONE);
        QueryProcessor.process("CREATE TABLE IF NOT EXISTS " + KEYSPACE + "." + TABLE
                               + " (core_name text, resource_name text, resource_value blob, PRIMARY KEY (core_name, resource_name))",
                               ConsistencyLevel.ONE);
    }

    /**
     * @return the resource's bytes
     * @throws IllegalStateException when the core has no such resource
     */
    public ByteBuffer readResource(String coreName, String resourceName) {
        maybeCreateTable();
        UntypedResultSet rows = QueryProcessor.executeInternal(
                "SELECT resource_value FROM " + KEYSPACE + "." + TABLE + " WHERE core_name = ? AND resource_name = ?",
                coreName, resourceName);
        if (rows.isEmpty())
            throw new IllegalStateException(String.format("No resource %s for core %s", resourceName, coreName));
        return rows.one().getBytes("resource_value");
    }

    public void writeResource(String coreName, String resourceName, String content) {
        maybeCreateTable();
        QueryProcessor.executeInternal(
                "INSERT INTO " + KEYSPACE + "." + TABLE + " (core_name, resource_name, resource_value) VALUES (?, ?, ?)",
                coreName, resourceName, ByteBuffer.wrap(content.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Loads the core from its stored resources.
     *
     * @throws IllegalStateException when the core already exists or lacks its schema or config
     */
    public void createCore(String coreName, CassandraCoreRequestOptions options) {
        if (CassandraCoreContainer.getInstance().exists(coreName))
            throw new IllegalStateException("Core " + coreName + " already exists");
        readResource(coreName, "schema.xml");
        readResource(coreName, "solrconfig.xml");
        CassandraCoreContainer.getInstance().load(coreName);
    }

    /**
     * @throws IllegalStateException when the core is not loaded or lacks its schema
     */
    public void reloadCore(String coreName, CassandraCoreRequestOptions options) {
        if (!CassandraCoreContainer.getInstance().exists(coreName))
            throw new IllegalStateException("No core " + coreName);
        readResource(coreName, "schema.xml");
    }

    public void unloadCore(String coreName, CassandraCoreRequestOptions options) {
        CassandraCoreContainer.getInstance().unload(coreName);
        if (options.deleteResources)
            QueryProcessor.executeInternal("DELETE FROM " + KEYSPACE + "." + TABLE + " WHERE core_name = ?", coreName);
    }
}
