/*
 * Starts Hibernate in two ways and checks that the session factory works and that InsertCounter is
 * notified of inserts. One way builds a HibernateConfig from HibernateUtil2's properties, and the
 * other uses the static HibernateUtil and a plain HibernateUtil2 init. Each test uses its own
 * in-memory H2 database name.
 */
package com.torrotix.persistence.hibernate;

import static org.junit.Assert.assertEquals;

import java.util.Properties;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.Test;

public class HibernateUtilTest {

    /** Saves an Item through a new session and reads it back through another. */
    static void roundTrip(SessionFactory factory) {
        // Reading through a second session makes the value come from the database rather than the
        // first session's cache.
        Session session = factory.openSession();
        session.beginTransaction();
        Item item = new Item("a", null);
        session.save(item);
        session.getTransaction().commit();
        session.close();
        session = factory.openSession();
        assertEquals("a", session.get(Item.class, item.getId()).getName());
        session.close();
    }

    @Test
    public void initFromConfig() throws Exception {
        HibernateUtil2 util = new HibernateUtil2();
        HibernateConfig config = new HibernateConfig();
        config.addProperties(util.getSessionFactoryProperties());
        config.setProperty("hibernate.connection.url", "jdbc:h2:mem:torrotix002_config");
        config.addAnnotatedClass(Item.class);
        config.getListeners().add(InsertCounter.class.getName());
        util.init(config);
        // The counter is static and shared with other tests, so the check compares against a
        // snapshot instead of zero.
        int inserts = InsertCounter.count;
        roundTrip(util.getSessionFactory());
        assertEquals(inserts + 1, InsertCounter.count);
        util.closeSessionFactory();
    }

    @Test
    public void initFromResources() throws Exception {
        Properties props = new Properties();
        props.setProperty("hibernate.connection.url", "jdbc:h2:mem:torrotix002_static");
        HibernateUtil.init(props);
        try {
            int inserts = InsertCounter.count;
            HibernateUtil.getCurrentSession().beginTransaction();
            HibernateUtil.getCurrentSession().save(new Item("b", null));
            HibernateUtil.getCurrentSession().getTransaction().commit();
            assertEquals(inserts + 1, InsertCounter.count);
        } finally {
            // Runs even when the assertion fails, so the static HibernateUtil is closed and reset
            // before any later init.
            HibernateUtil.closeSessionFactory();
            HibernateUtil.reset();
        }
        HibernateUtil2 util = new HibernateUtil2();
        // Starts HibernateUtil2 with no arguments, separately from the static HibernateUtil closed
        // above.
        util.init();
        roundTrip(util.getSessionFactory());
        util.closeSessionFactory();
    }
}
