/*
 * Audited event kinds, each bound to one category when declared; AuditableEvent.toString prints
 * that category beside the type's name.
 */
package com.datastax.bdp.cassandra.audit;

/**
 * The kinds of audited events, each in its {@link AuditableEventCategory}.
 */
public enum AuditableEventType
{
    GRAPH_TINKERPOP_TRAVERSAL(AuditableEventCategory.QUERY),
    LOGIN_ERROR(AuditableEventCategory.AUTH),
    REQUEST_FAILURE(AuditableEventCategory.ERROR);

    private final AuditableEventCategory category;

    AuditableEventType(AuditableEventCategory category)
    {
        this.category = category;
    }

    public AuditableEventCategory getCategory()
    {
        return category;
    }
}
