/*
 * Stand-in for the client driver's query options (the driver can't be had here). The stand-in keeps
 * no node or schema metadata, so the refresh intervals are only stored.
 */
package com.datastax.driver.core;

public class QueryOptions {
    private int refreshNodeIntervalMillis;
    private int refreshNodeListIntervalMillis;
    private int refreshSchemaIntervalMillis;

    public QueryOptions setRefreshNodeIntervalMillis(int millis) {
        this.refreshNodeIntervalMillis = millis;
        return this;
    }

    public QueryOptions setRefreshNodeListIntervalMillis(int millis) {
        this.refreshNodeListIntervalMillis = millis;
        return this;
    }

    public QueryOptions setRefreshSchemaIntervalMillis(int millis) {
        this.refreshSchemaIntervalMillis = millis;
        return this;
    }
}
