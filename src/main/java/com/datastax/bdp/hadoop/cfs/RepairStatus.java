/*
 * Collects one repair run's outcome: a status text, a count of failures and a running total of
 * deleted orphan blocks. Both counters start at zero and are only ever increased, one at a time
 * for failures and by a caller-given amount for orphans.
 */
package com.datastax.bdp.hadoop.cfs;

public class RepairStatus
{
    private String status;
    private long failures;
    private long deletedOrphans;
    public String getStatus()
    {
        return this.status;
    }
    
    public void setStatus(String status)
    {
        this.status = status;
    }
    
    public void incrementFailureCounter()
    {
        this.failures++;
    }
    
    public void incrementOrphanBlocksDeleted(long increment)
    {
        this.deletedOrphans += increment;
    }
    
    public long getFailures()
    {
        return this.failures;
    }
    
    public long getOrphanBlocksDeleted()
    {
        return this.deletedOrphans;
    }
}
