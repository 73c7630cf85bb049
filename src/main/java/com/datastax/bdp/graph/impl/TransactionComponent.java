package com.datastax.bdp.graph.impl;

/**
 * The objects of one transaction.
 */
public interface TransactionComponent {

    DsegTransactionImpl getTransaction();
}
