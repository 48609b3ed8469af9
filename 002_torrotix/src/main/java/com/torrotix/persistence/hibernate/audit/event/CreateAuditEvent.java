package com.torrotix.persistence.hibernate.audit.event;

import com.torrotix.persistence.hibernate.AbstractEntity;

/**
 * An audited entity was saved for the first time.
 */
public class CreateAuditEvent extends AuditEvent {

    public CreateAuditEvent(String agent, AbstractEntity<?> entity) {
        super(agent, entity);
    }
}
