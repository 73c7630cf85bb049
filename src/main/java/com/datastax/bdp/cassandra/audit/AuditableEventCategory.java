/*
 * Lists the categories under which auditable events can be grouped.
 */
package com.datastax.bdp.cassandra.audit;

public enum AuditableEventCategory
{
    QUERY,
    DML,
    DDL,
    DCL,
    AUTH,
    ADMIN,
    ERROR
}
