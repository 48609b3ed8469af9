/*
 * Tests an adapter that hands out connections from an H2 data source under a transaction manager's
 * control. It first points the transaction object stores at a temporary folder and creates a
 * table, then inserts through two adapter connections, commits one and rolls back the other. A
 * plain H2 connection then checks that only the committed row remains. Last, it asks for a
 * connection inside a rollback-only transaction, expects an SQLException, and checks that H2's
 * open session count is unchanged.
 */
package com.torrotix.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.arjuna.ats.arjuna.common.ObjectStoreEnvironmentBean;
import com.arjuna.common.internal.util.propertyservice.BeanPopulator;
import com.torrotix.persistence.hibernate.TransactionManagerLookup;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.transaction.TransactionManager;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XADataSourceAdapterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void commitAndRollback() throws Exception {
        String store = folder.getRoot().getPath();
        // Both the default and the "communicationStore" object store beans are set before the
        // transaction manager is looked up, so its log files land in the per-test folder.
        BeanPopulator.getDefaultInstance(ObjectStoreEnvironmentBean.class).setObjectStoreDir(store);
        BeanPopulator.getNamedInstance(ObjectStoreEnvironmentBean.class, "communicationStore")
                .setObjectStoreDir(store);
        TransactionManager tm = new TransactionManagerLookup().getTransactionManager();
        JdbcDataSource h2 = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
        // so the table survives between connections.
        h2.setURL("jdbc:h2:mem:torrotix002_xa;DB_CLOSE_DELAY=-1");
        h2.getConnection().createStatement().execute("create table t (v int)");
        XADataSourceAdapter adapter = new XADataSourceAdapter(h2);
        adapter.setTransactionManager(tm);

        Connection conn = adapter.getConnection();
        conn.createStatement().execute("insert into t values (1)");
        // No begin precedes this commit, so the test expects getConnection to have left a
        // transaction open for tm to commit.
        tm.commit();
        conn = adapter.getConnection();
        conn.createStatement().execute("insert into t values (2)");
        tm.rollback();

        ResultSet rs = h2.getConnection().createStatement().executeQuery("select sum(v) from t");
        rs.next();
        // A sum of 1 means the committed insert of 1 stayed and the rolled-back insert of 2 was
        // discarded.
        assertEquals(1, rs.getInt(1));

        // A connection that the transaction refuses to enlist is closed, not left open.
        int sessions = sessions(h2);
        tm.begin();
        tm.setRollbackOnly();
        try {
            adapter.getConnection();
            fail();
        } catch (SQLException expected) {
        }
        tm.rollback();
        assertEquals(sessions, sessions(h2));
    }

    /**
     * The counting connection is itself a session while open, but it is closed before returning
     * each time, so two calls compare like with like.
     */
    private static int sessions(JdbcDataSource h2) throws SQLException {
        try (Connection conn = h2.getConnection()) {
            ResultSet rs = conn.createStatement().executeQuery("select count(*) from information_schema.sessions");
            rs.next();
            return rs.getInt(1);
        }
    }
}
