package com.torrotix.persistence.hibernate.audit.event;

/**
 * The default processor: it drops every event.
 */
public class EmptyAuditEventProcessor implements IAuditEventProcessor {

    @Override
    public void processAuditEvent(AuditEvent event) {
    }

    @Override
    public void flush() {
    }
}
