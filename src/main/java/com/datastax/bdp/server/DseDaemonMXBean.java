/*
 * Declares the daemon's JMX management operations: release version, startup and Kerberos status,
 * filesystem repair and check, secondary index rebuilds, and splitting a table between two tokens.
 */
package com.datastax.bdp.server;

import java.io.IOException;
import java.util.List;

public interface DseDaemonMXBean {
    String getReleaseVersion();
    boolean getStartupFinished();
    boolean isKerberosEnabled();
    String getKerberosPrincipal();
    String repairCfs(String filesystem) throws IOException;
    String checkCfs(String filesystem);
    void rebuildSecondaryIndexes(String ks, String cf, List<String> indexes) throws IOException;

    List<List<String>> getSplits(String keyspace, String cfName, int splitSize, String startToken, String endToken);

}
