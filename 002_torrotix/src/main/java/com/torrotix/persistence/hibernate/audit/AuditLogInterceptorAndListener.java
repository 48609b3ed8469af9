/*
 * Records audit events for entities whose runtime class carries @Auditable, by acting as both a
 * Hibernate interceptor and a pre-update listener. Deletes are handed to the audit event processor
 * at once. Saves are queued by onSave, and postFlush drains that queue and then flushes the
 * processor. For updates, onPreUpdate reads the stored row through a separate session, computes
 * the changed fields, and processes each distinct update once per transaction.
 * beforeTransactionCompletion flushes pending work so these callbacks run before commit, then
 * resets the update history.
 */
package com.torrotix.persistence.hibernate.audit;

import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.persistence.hibernate.HibernateUtil;
import com.torrotix.persistence.hibernate.audit.event.Change;
import com.torrotix.persistence.hibernate.audit.event.CreateAuditEvent;
import com.torrotix.persistence.hibernate.audit.event.DeleteAuditEvent;
import com.torrotix.persistence.hibernate.audit.event.UpdateAuditEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.EmptyInterceptor;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.event.spi.PreUpdateEvent;
import org.hibernate.event.spi.PreUpdateEventListener;
import org.hibernate.type.Type;

/**
 * Audit log interceptor for hibernate.
 */
public class AuditLogInterceptorAndListener extends EmptyInterceptor implements PreUpdateEventListener {
    private static final long serialVersionUID = 582549003254963262L;
    
    /**
     * Setup logger.
     */
    private static Logger logger = Logger.getLogger(AuditLogInterceptorAndListener.class);
    
    
    /**
     * Create events queued by onSave and waiting for the next postFlush. Because it is a set, an
     * event equal to one already queued is not added a second time. postFlush locks it while
     * draining.
     */
    private Set<CreateAuditEvent> creates = Collections.synchronizedSet(new HashSet<CreateAuditEvent>());
    /**
     * Holds the update events already processed in the current transaction. onPreUpdate uses it to
     * skip an equal event, and beforeTransactionCompletion empties it. Sessions on any thread share
     * it, so it is synchronized, and onPreUpdate locks it while it checks, processes and adds.
     */
    private List<UpdateAuditEvent> updates = Collections.synchronizedList(new ArrayList<UpdateAuditEvent>());
    /**
     * Supplies the agent recorded on every create, update and delete event; it is fixed at
     * construction.
     */
    private final IAgentHelper agentHelper;

    
    
    
    public AuditLogInterceptorAndListener(IAgentHelper agentHelper) {
        this.agentHelper = agentHelper;
    }
    
    
    
    
    @Override
    public void beforeTransactionCompletion(Transaction tx) {
        // Flushing here, while the transaction is still open, makes pending updates and inserts
        // reach onPreUpdate and postFlush in time to be audited. A session with nothing dirty is
        // not flushed.
        if (HibernateUtil.getCurrentSession().isDirty()) {
            HibernateUtil.getCurrentSession().flush();
        }
        // Clearing the list limits duplicate detection to one transaction, so an identical change
        // in a later transaction is still recorded.
        updates.clear();
    }
    
    @Override
    public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames,
            Type[] types) {
        if (entity.getClass().isAnnotationPresent(Auditable.class)) {
            // Any annotated class must extend AbstractEntity, or this cast throws
            // ClassCastException.
            AbstractEntity<Serializable> auditableEntity = (AbstractEntity<Serializable>) entity;
            DeleteAuditEvent auditEvent = new DeleteAuditEvent(agentHelper.getAgent(), auditableEntity);
            try {
                HibernateUtil.getAuditEventProcessor().processAuditEvent(auditEvent);
            }
            catch (AuditException e) {
                // The wrapped exception propagates out of the delete, so a failed audit also fails
                // the delete.
                throw new RuntimeException(e);
            }
        }
    }
    
    @Override
    public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames,
            Type[] types) {
        if (entity.getClass().isAnnotationPresent(Auditable.class)) {
            AbstractEntity<Serializable> auditableEntity = (AbstractEntity<Serializable>) entity;
            CreateAuditEvent auditEvent = new CreateAuditEvent(agentHelper.getAgent(), auditableEntity);
            creates.add(auditEvent);
        }
        // Returning false tells Hibernate the state array was not modified.
        return false;
    }

    @Override
    public void postFlush(Iterator entities) {
        synchronized (creates) {
            Set<CreateAuditEvent> currentCreates = new HashSet<CreateAuditEvent>();
            // The queue is copied and then emptied before processing, so each queued event is
            // handled exactly once, even when processing it fails.
            currentCreates.addAll(creates);
            creates.removeAll(currentCreates);

            
            for(CreateAuditEvent auditEvent : currentCreates) {
                try {
                    HibernateUtil.getAuditEventProcessor().processAuditEvent(auditEvent);
                }
                catch (AuditException e) {
                    // A failed create is only logged and the remaining events continue, unlike
                    // deletes and updates, whose failures are rethrown.
                    logger.error("Processing audit event", e);
                }
            }

            try {
                // The processor is flushed on every postFlush, even when no creates were queued.
                HibernateUtil.getAuditEventProcessor().flush();
            }
            catch (AuditException e) {
                throw new RuntimeException(e);
            }
        }
    }
    
    @Override
    public boolean onPreUpdate(PreUpdateEvent event) {
         if (event.getEntity().getClass().isAnnotationPresent(Auditable.class)) {
             AbstractEntity<Serializable> entity = (AbstractEntity<Serializable>) event.getEntity();
             
             // A fresh session reads the row as stored in the database. The current session would
             // return the in-memory instance, which already holds the new values.
             Session tempSession = HibernateUtil.getSessionFactory().openSession();
             AbstractEntity<Serializable> oldEntity = (AbstractEntity<Serializable>)
                     tempSession.get(event.getEntity().getClass(), entity.getId());
             
             // If the separate session finds no row, the lookup falls back to the current session.
             if (oldEntity == null) {
                 oldEntity = (AbstractEntity<Serializable>) HibernateUtil.getCurrentSession()
                         .get(event.getEntity().getClass(), entity.getId());
             }
            
             try {
                 List<Change> changes = CrudUtil.calculateChanges(oldEntity, entity);
                 if (!changes.isEmpty()) {
                     UpdateAuditEvent updateEvent = new UpdateAuditEvent(agentHelper.getAgent(),
                             entity,
                             changes);
                     // The lock covers the check, the processing and the add together, so two
                     // threads cannot both process an equal event.
                     synchronized (updates) {
                         boolean alreadyCaptured = false;
                         for (UpdateAuditEvent update : updates) {
                             if (update.equals(updateEvent)) {
                                 alreadyCaptured = true;
                                 break;
                             }
                         }
                         if (!alreadyCaptured) {
                             HibernateUtil.getAuditEventProcessor().processAuditEvent(updateEvent);
                             // The event is recorded only after processing succeeds, so a failed
                             // event is not marked as captured.
                             updates.add(updateEvent);
                         }
                     }
                 }
             }
             catch (AuditException e) {
                 throw new RuntimeException(e);
             }
             finally {
                 // The temporary session is closed on every path, including a failed audit.
                 tempSession.close();
             }
         }
        // Returning false lets the update proceed; true would veto it.
        return false;
    }
}
