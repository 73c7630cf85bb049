package com.datastax.bdp.hadoop.cfs;

/**
* Modes for saving INodes.
*/
public enum INodeSaveMode { SYNC, ONCE }
