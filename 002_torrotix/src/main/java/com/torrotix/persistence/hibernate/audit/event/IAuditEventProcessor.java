package com.torrotix.persistence.hibernate.audit.event;

import com.torrotix.persistence.hibernate.audit.AuditException;

/**
 * Receives the audit events of the audited entities, for example to write them to a log.
 */
public interface IAuditEventProcessor {

    void processAuditEvent(AuditEvent event) throws AuditException;

    /**
     * Called after each Hibernate flush, once the create events of that flush were processed.
     */
    void flush() throws AuditException;
}
