/*
 * Unchecked exception that carries no message or state of its own.
 */
package com.datastax.bdp.graph.impl.data.adjacency;

public class MaxBatchSizeExceededException extends RuntimeException {
}
