/*
 * Builds a Hibernate session factory over an in-memory H2 database with the Item entity and an
 * audit interceptor, installs it in the static HibernateUtil, and gathers every audit event in a
 * static list. The TransactionUtil singleton then drives begin, commit and rollback against that
 * factory. auditLog follows one item through create, update and delete and checks the events it
 * produced. hooksBoundDataAndRollback checks commit hook order, data bound to one transaction or
 * to all, and how a rollback with a cause is reported. The list and the facade are static and
 * shared by both tests, so each test clears or filters what it reads.
 */
package com.torrotix.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.persistence.PersistenceException;
import com.torrotix.persistence.hibernate.HibernateConfig;
import com.torrotix.persistence.hibernate.HibernateUtil;
import com.torrotix.persistence.hibernate.HibernateUtil2;
import com.torrotix.persistence.hibernate.Item;
import com.torrotix.persistence.hibernate.audit.AuditLogInterceptorAndListener;
import com.torrotix.persistence.hibernate.audit.event.AuditEvent;
import com.torrotix.persistence.hibernate.audit.event.Change;
import com.torrotix.persistence.hibernate.audit.event.CreateAuditEvent;
import com.torrotix.persistence.hibernate.audit.event.DeleteAuditEvent;
import com.torrotix.persistence.hibernate.audit.event.EmptyAuditEventProcessor;
import com.torrotix.persistence.hibernate.audit.event.IAuditEventProcessor;
import com.torrotix.persistence.hibernate.audit.event.UpdateAuditEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.hibernate.Session;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The audit log and the transaction facade, on the static HibernateUtil's factory. */
public class HibernateTransactionUtilTest {
    /**
     * Static because the processor installed once in setUp adds to it for every test in the class.
     */
    private static final List<AuditEvent> events = new ArrayList<AuditEvent>();
    private static final TransactionUtil tu = TransactionUtil.INSTANCE;

    @BeforeClass
    public static void setUp() throws Exception {
        HibernateUtil2 util = new HibernateUtil2();
        HibernateConfig config = new HibernateConfig();
        config.addProperties(util.getSessionFactoryProperties());
        config.setProperty("hibernate.connection.url", "jdbc:h2:mem:torrotix002_audit;DB_CLOSE_DELAY=-1");
        config.addAnnotatedClass(Item.class);
        // The supplier gives the agent each audit event carries; the delete event is later checked
        // for "alice".
        config.addInterceptor(new AuditLogInterceptorAndListener(() -> "alice"));
        // util.init builds the factory from the config, so it must run before getSessionFactory
        // hands that factory to HibernateUtil.
        util.init(config);
        HibernateUtil.init(util.getSessionFactory());
        // Collects each event in arrival order; flush has nothing to do because nothing is
        // buffered.
        HibernateUtil.setAuditEventProcessor(new IAuditEventProcessor() {
            @Override
            public void processAuditEvent(AuditEvent event) {
                events.add(event);
            }

            @Override
            public void flush() {
            }
        });
    }

    @AfterClass
    public static void tearDown() {
        // The collecting processor is swapped for an empty one before the static factory is closed
        // and reset.
        HibernateUtil.setAuditEventProcessor(new EmptyAuditEventProcessor());
        HibernateUtil.closeSessionFactory();
        HibernateUtil.reset();
    }

    private static Session session() {
        return HibernateUtil.getCurrentSession();
    }

    @Test
    public void auditLog() {
        events.clear();
        tu.begin();
        Item item = new Item("a", null);
        session().save(item);
        tu.commit();
        tu.begin();
        // The loaded item is changed without a save call; the test expects the commit's flush to
        // record it as an update whose single change is name from "a" to "b".
        session().get(Item.class, item.getId()).setName("b");
        tu.commit();
        tu.begin();
        session().delete(session().get(Item.class, item.getId()));
        tu.commit();

        // only this item's events: another test's rolled-back create may come through a flush
        List<AuditEvent> events = new ArrayList<AuditEvent>();
        for (AuditEvent event : HibernateTransactionUtilTest.events) {
            if (item.getId().equals(event.getEntity().getId())) {
                events.add(event);
            }
        }
        // Exactly three events for this id, in the order create, update, delete.
        assertEquals(3, events.size());
        assertTrue(events.get(0) instanceof CreateAuditEvent);
        assertEquals(Collections.singletonList(new Change("name", "a", "b")),
                ((UpdateAuditEvent) events.get(1)).getChanges());
        assertTrue(events.get(2) instanceof DeleteAuditEvent);
        assertEquals("alice", events.get(2).getAgent());
        assertEquals(item.getId(), events.get(2).getEntity().getId());
    }

    /**
     * Records that run was called; isCommitted, from the base class, tells whether the hook's
     * transaction committed.
     */
    static class Hook extends TransientPostCommitHook {
        boolean ran;

        @Override
        public void run() {
            ran = true;
        }
    }

    @Test
    public void hooksBoundDataAndRollback() {
        final List<String> seen = new ArrayList<String>();
        // Both hooks are added before any begin, and the commit is expected to run them pre first,
        // then post.
        tu.addPreCommitHook(() -> seen.add("pre"));
        tu.addPostCommitHook(() -> seen.add("post"));
        Hook committed = new Hook();
        tu.begin();
        // bind holds for this transaction only, so the next begin sees null for "key"; bindToAll
        // carries "user" into later transactions until unbindFromAll.
        tu.bind("key", 1);
        tu.bindToAll("user", "bob");
        assertEquals(1, tu.get("key"));
        tu.addTransientPostCommitHook(committed);
        session().save(new Item("x", null));
        tu.commit();
        assertEquals(Arrays.asList("pre", "post"), seen);
        // The transient hook ran after a real commit, so it reports committed.
        assertTrue(committed.ran && committed.isCommitted());

        Hook rolledBack = new Hook();
        tu.begin();
        assertNull(tu.get("key"));
        assertEquals("bob", tu.get("user"));
        tu.unbindFromAll("user");
        tu.addTransientPostCommitHook(rolledBack);
        session().save(new Item("y", null));
        try {
            // Rolling back with a cause throws a PersistenceException wrapping that cause, yet the
            // transient hook still runs, reports not committed, and no transaction stays active.
            tu.rollback(new IllegalStateException("failed"));
            fail();
        } catch (PersistenceException e) {
            assertTrue(e.getCause() instanceof IllegalStateException);
        }
        assertTrue(rolledBack.ran);
        assertFalse(rolledBack.isCommitted());
        assertFalse(tu.isActive());

        tu.begin();
        // After unbindFromAll in the previous transaction, "user" is no longer carried into new
        // ones.
        assertNull(tu.get("user"));
        // Zero rows named "y" shows the rollback discarded the save; 0L because the HQL count is
        // returned as a Long.
        assertEquals(0L, session().createQuery("select count(*) from Item where name = 'y'")
                .uniqueResult());
        tu.commit();
    }
}
