/*
 * Two stream write modes, CREATE and APPEND.
 */
package com.datastax.bdp.hadoop.cfs;

public enum StreamWriteMode { CREATE, APPEND }
