package com.torrotix.persistence.hibernate.audit.event;

import com.torrotix.persistence.hibernate.AbstractEntity;

/**
 * What an agent did to an audited entity; the subclasses tell which change it was.
 */
public abstract class AuditEvent {
    private final String agent;
    private final AbstractEntity<?> entity;

    protected AuditEvent(String agent, AbstractEntity<?> entity) {
        this.agent = agent;
        this.entity = entity;
    }

    public String getAgent() {
        return agent;
    }

    public AbstractEntity<?> getEntity() {
        return entity;
    }
}
