package com.datastax.bdp.hadoop.cfs.stress;

/** Fills byte arrays with generated data for the CFS stress tool. */
public interface DataGenerator {

    void fillArray(byte[] data, int offset, int length);
}
