package com.datastax.bdp.graph.impl;

/**
 * A graph transaction.
 */
public interface DsegTransaction {

    /**
     * Whether one thread or several use the transaction; the containers it gets follow this.
     */
    enum ThreadingModel {
        Single, Multi
    }
}
