/*
 * Records that an agent deleted an audited entity. It adds nothing to AuditEvent's agent and
 * entity.
 */
package com.torrotix.persistence.hibernate.audit.event;

import com.torrotix.persistence.hibernate.AbstractEntity;

/**
 * An audited entity was deleted.
 */
public class DeleteAuditEvent extends AuditEvent {

    public DeleteAuditEvent(String agent, AbstractEntity<?> entity) {
        super(agent, entity);
    }
}
