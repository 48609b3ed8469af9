package com.torrotix.persistence.hibernate.audit.event;

import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.List;
import java.util.Objects;

/**
 * Properties of an audited entity were changed. Two events are equal when they have the same
 * agent, entity and changes.
 */
public class UpdateAuditEvent extends AuditEvent {
    private final List<Change> changes;

    public UpdateAuditEvent(String agent, AbstractEntity<?> entity, List<Change> changes) {
        super(agent, entity);
        this.changes = changes;
    }

    public List<Change> getChanges() {
        return changes;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UpdateAuditEvent)) {
            return false;
        }
        UpdateAuditEvent other = (UpdateAuditEvent) obj;
        return Objects.equals(getAgent(), other.getAgent())
                && Objects.equals(getEntity(), other.getEntity()) && changes.equals(other.changes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getAgent(), getEntity(), changes);
    }
}
