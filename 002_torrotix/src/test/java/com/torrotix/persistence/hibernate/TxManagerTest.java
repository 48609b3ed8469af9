package com.torrotix.persistence.hibernate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.persistence.IDGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs TxManager against one shared in-memory database. The tests check nesting, ordered
 * post-commit and finally work, clearing of session-bound values, blocked session calls, rollback
 * on end without commit, UUID column round trips and ID generation.
 */
public class TxManagerTest {
    private static TxManager txman;

    @BeforeClass
    public static void setUp() throws Exception {
        Properties props = new Properties();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after connections close, so data
        // survives between transactions.
        props.setProperty("hibernate.connection.url", "jdbc:h2:mem:torrotix002_tx;DB_CLOSE_DELAY=-1");
        HibernateUtil2 util = new HibernateUtil2();
        util.init(props);
        txman = new TxManager(util.getSessionFactory());
    }

    @AfterClass
    public static void tearDown() {
        txman.close();
    }

    @Test
    public void nestedTransactions() {
        final List<String> done = new ArrayList<String>();
        // The first begin starts the physical transaction and returns true. The nested begin
        // returns false.
        assertTrue(txman.begin());
        assertFalse(txman.begin());
        SessionLocal<String> local = new SessionLocal<String>(txman);
        local.set("x");
        Item item = new Item("a", null);
        txman.getSession().save(item);
        txman.queuePostCommitWork(() -> done.add("post"));
        txman.queueFinallyWork(() -> done.add("finally"));
        txman.commit();
        txman.end();
        // After the inner commit and end, queued work has not run and the bound value is still
        // set.
        assertTrue(done.isEmpty());
        assertEquals("x", local.get());
        txman.commit();
        txman.end();
        // The outer commit and end run post-commit work before finally work, in that order.
        assertEquals(Arrays.asList("post", "finally"), done);
        assertFalse(txman.isActive());
        assertNull(local.get());
        try {
            txman.getSession();
            fail();
        } catch (RuntimeException expected) {
        }

        txman.begin();
        try {
            // The managed session refuses to begin its own transaction or open other sessions.
            txman.getSession().beginTransaction();
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            txman.getSession().getSessionFactory().withOptions().openSession();
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            txman.getSession().getSessionFactory().withStatelessOptions().openStatelessSession();
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        txman.getSession().delete(txman.getSession().get(Item.class, item.getId()));
        // Ending without commit discards the delete, so the next transaction still finds the item.
        txman.end();
        txman.begin();
        assertEquals("a", txman.getSession().get(Item.class, item.getId()).getName());
        txman.end();
    }

    @Test
    public void uuidColumns() {
        UUID ref = IDGenerator.createID();
        Item item = new Item("b", ref);
        Item empty = new Item("c", null);
        txman.begin();
        txman.getSession().save(item);
        txman.getSession().save(empty);
        txman.commit();
        txman.end();
        txman.begin();
        assertEquals(ref, txman.getSession().get(Item.class, item.getId()).getRef());
        // A null reference is stored and read back as null.
        assertNull(txman.getSession().get(Item.class, empty.getId()).getRef());
        txman.end();
    }

    @Test
    public void createID() {
        UUID id = IDGenerator.createID();
        // Version 4 means a random UUID, and variant 2 is the standard layout. Two calls give
        // different IDs.
        assertEquals(4, id.version());
        assertEquals(2, id.variant());
        assertNotEquals(id, IDGenerator.createID());
    }
}
