/*
 * Tests a versioned repository of Note objects kept in an in-memory H2 database. setUp builds one
 * shared transaction manager, a helper registry that maps Note to "note", and a repository that
 * generates text metadata. The commit, write and read helpers each open a repository session and a
 * database transaction, run the work, and always end both in finally. Only commit writes anything:
 * it commits the repository transaction as "tester" and then the database transaction. Every test
 * shares one database and repository, so each test writes under its own path prefix.
 */
package com.torrotix.air.vc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.air.vc.exceptions.MultiplePersistentsFoundException;
import com.torrotix.air.vc.interceptors.InterceptorRegistry;
import com.torrotix.air.vc.metadata.RecordMetadataCondition;
import com.torrotix.air.vc.metadata.RecordMetadataCondition.MetadataComparison;
import com.torrotix.persistence.hibernate.HibernateUtil2;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Function;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RepositoryTest {
    private static TxManager txManager;
    private static VCHelperRegistry helpers;
    private static Repository repo;

    @BeforeClass
    public static void setUp() throws Exception {
        // The database "vc003" is shared by every test, so data written by one test is visible to
        // the others.
        txManager = txManager("vc003");
        helpers = new VCHelperRegistry();
        helpers.registerHelper(Note.class, "note", new Note.Helper());
        VCConfiguration config = new VCConfiguration();
        config.getMetadataGenerators().add(new Note.TextGenerator());
        repo = new Repository(txManager, helpers, config, null);
    }

    @AfterClass
    public static void tearDown() {
        // Shuts the repository down before closing the transaction manager it was built on.
        repo.shutdown();
        txManager.close();
    }

    static TxManager txManager(String database) throws Exception {
        Properties props = new Properties();
        // In H2, DB_CLOSE_DELAY=-1 keeps the in-memory database while the JVM runs, so it is not
        // dropped when the last connection closes.
        props.setProperty("hibernate.connection.url", "jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1");
        HibernateUtil2 util = new HibernateUtil2();
        util.init(props);
        return new TxManager(util.getSessionFactory());
    }

    /** Runs the work in a session and commits what it leaves dirty. */
    static Commit commit(Repository repository, Consumer<Session> work) {
        Session session = repository.createSession();
        txManager.begin();
        try {
            // The repository commit runs before the database commit. If the work or commitAndEnd
            // throws, txManager.commit is skipped and the exception surfaces after finally has
            // ended both.
            Transaction tx = session.beginTransaction();
            work.accept(session);
            Commit commit = tx.commitAndEnd("tester");
            txManager.commit();
            return commit;
        } finally {
            txManager.end();
            session.close();
        }
    }

    /** Saves the text under each path, as a new note or a new version. */
    static Commit write(String text, String... paths) {
        return commit(repo, s -> {
            for (String path : paths) {
                // Version -1 asks for the latest version, as the other tests use it. A null result
                // means no note exists yet at this path.
                Note note = (Note) s.restore(new Handle(path, -1));
                if (note == null) {
                    s.saveOrUpdate(new Note(path, text));
                } else {
                    note.text = text;
                    // Changing the field alone marks nothing; setting the note dirty is what
                    // includes it in the commit.
                    note.getPersistenceData().setDirty(true);
                }
            }
        });
    }

    /**
     * Runs the work without committing, so anything the work changes is not stored.
     */
    static <T> T read(Repository repository, Function<Session, T> work) {
        Session session = repository.createSession();
        txManager.begin();
        try {
            return work.apply(session);
        } finally {
            txManager.end();
            session.close();
        }
    }

    static String text(Persistent note) {
        return note == null ? null : ((Note) note).text;
    }

    /**
     * Builds a condition on the "notes"/"text" metadata. The metadata tests combine it with EQ,
     * LIKE and ILIKE.
     */
    static RecordMetadataCondition text(MetadataComparison comparison, String value) {
        return new RecordMetadataCondition("notes", "text", value, comparison);
    }

    @Test(timeout = 30000)
    public void openRepository() throws Exception {
        // This repository has no text generator, so the notes it writes are stored without it.
        // Finding "Umber" by text through the opened repository shows that repository has metadata
        // for notes written before it started.
        Repository plain = new Repository(txManager, helpers, null, null);
        commit(plain, s -> {
            s.saveOrUpdate(new Note("/open/a", "Umber"));
            s.saveOrUpdate(new Note("/open/b", "Sepia"));
        });
        VCConfiguration config = new VCConfiguration();
        config.getMetadataGenerators().add(new Note.TextGenerator());
        config.setMaxSessionSize(1);
        Repository opened = new Repository(txManager, helpers, config, null);
        opened.start();
        assertEquals("Umber", read(opened, s -> text(s.getLatestPersistentWithAllMetadata(
                true, text(MetadataComparison.EQ, "Umber")))));
        try {
            // With a session size of 1, restoring a second note in the same session throws.
            read(opened, s -> s.restore(Note.class, "/open/a") == s.restore(Note.class, "/open/b"));
            fail();
        } catch (VersionedObjectLoadLimitExceededException expected) {
        }

        // The commit lock holds a second thread until the first one's transaction ends.
        long[] acquiredAt = new long[1];
        // The main thread takes the lock inside its own transaction. The other thread then blocks
        // in acquireLock until that transaction ends.
        txManager.begin();
        opened.acquireLock("CommitLock");
        Thread other = new Thread(() -> {
            txManager.begin();
            opened.acquireLock("CommitLock");
            acquiredAt[0] = System.currentTimeMillis();
            txManager.end();
        });
        other.start();
        // Gives the other thread time to reach acquireLock and block there.
        Thread.sleep(500);
        long releasedAt = System.currentTimeMillis();
        txManager.end();
        other.join();
        assertTrue(acquiredAt[0] >= releasedAt);

        // Only the opened repository was started, so only it is awaited. The plain one is just
        // shut down.
        opened.awaitShutdown();
        plain.shutdown();
    }

    @Test
    public void saveAndCommit() throws Exception {
        // On a fresh database the commit lock row is there once the repository starts, so the
        // first commits do not race to insert it.
        TxManager freshTx = txManager("vc003fresh");
        Repository fresh = new Repository(freshTx, helpers, null, null);
        fresh.start();
        freshTx.begin();
        try {
            assertNotNull(freshTx.getSession().get(CommitLock.class, "CommitLock"));
        } finally {
            freshTx.end();
            fresh.awaitShutdown();
            freshTx.close();
        }

        Commit first = commit(repo, s -> s.saveOrUpdate(new Note("/save/a", "one")));
        assertEquals(Arrays.asList("/save/a"), first.getPathModifiedList());
        Commit second = write("two", "/save/a", "/save/b");
        // Commit ids are consecutive here: the write right after the first commit gets
        // first.getId() + 1.
        assertEquals(first.getId() + 1, second.getId());
        assertEquals("two", read(repo, s -> text(s.restore(Note.class, "/save/a"))));
        // The work only restores and changes nothing, so commitAndEnd returns null instead of a
        // commit.
        assertNull(commit(repo, s -> s.restore(new Handle("/save/a", -1))));

        Commit deleted = commit(repo,
            s -> s.restore(new Handle("/save/a", -1)).getPersistenceData().setDeleted(true));
        assertEquals(Arrays.asList("/save/a"), deleted.getPathDeletedList());
        // The deleted path can still be restored; its latest version is marked deleted.
        assertTrue(read(repo,
            s -> s.restore(new Handle("/save/a", -1)).getPersistenceData().isDeleted()));

        // A commit since the transaction began on the same path fails the later commit.
        try {
            commit(repo, s -> {
                // The other thread commits "three" to /save/b in its own session. join makes sure
                // that commit is finished before this transaction saves /save/b.
                Thread other = new Thread(() -> write("three", "/save/b"));
                other.start();
                try {
                    other.join();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                s.saveOrUpdate(new Note("/save/b", "four"));
            });
            fail();
        } catch (ConcurrentModificationException expected) {
        }

        // A purged path leaves no version behind, not even in the record cache.
        assertEquals("two", read(repo, s -> text(s.restore(new Handle("/save/b", 1)))));
        commit(repo, s -> {
            s.purgePersistentForPath("/save/b");
            // Within the same transaction, the purged path already restores to null.
            assertNull(s.restore(new Handle("/save/b", -1)));
        });
        assertNull(read(repo, s -> s.restore(new Handle("/save/b", 1))));
        assertNull(read(repo, s -> s.restore(Note.class, "/save/b")));
    }

    @Test
    public void readVersionsAndHistory() {
        write("b1", "/hist/b");
        Commit second = write("b2", "/hist/b");
        Commit third = write("a1", "/hist/a", "/hist/b");
        Commit fourth = write("a2", "/hist/a");
        // The writes give /hist/a "a1" (version 1, at third) and "a2" (version 2, at fourth), and
        // /hist/b "b1", "b2", "a1".
        read(repo, s -> {
            Map<Integer, Long> times = new LinkedHashMap<>();
            times.put(2, fourth.getTime());
            times.put(1, third.getTime());
            assertEquals(times, s.getVersionsAndCommitTimesForPath("/hist/a"));
            // List equality checks order, so the commits come back oldest first.
            assertEquals(Arrays.asList(third, fourth), s.getCommitsForPath("/hist/a"));
            assertEquals("a1", text(s.restore(new Handle("/hist/a", 1))));
            assertEquals("a1", text(s.restoreForCommit(Note.class, "/hist/a", third.getId())));
            Note latest = s.restore(Note.class, "/hist/a");
            assertEquals("a2", latest.text);
            assertEquals(2, (int) s.getVersionCountForPersistent(latest));
            assertEquals(1, (int) s.getVersionForCommit(latest, third.getId()));
            // At the second commit only /hist/b existed, and its text was "b2".
            assertEquals(new HashSet<>(Arrays.asList("b2")), texts(
                s.restoreAllInPathForCommit(Note.class, "/hist", second.getId())));
            // Gives the latest version under /hist: "a2" for /hist/a and "a1" for /hist/b, which
            // the third commit wrote.
            assertEquals(new HashSet<>(Arrays.asList("a2", "a1")), texts(
                s.restoreAllInPath(Note.class, "/hist")));
            return null;
        });
    }

    static HashSet<String> texts(List<? extends Persistent> notes) {
        // Because a set is used, order and duplicates are lost, and a null note adds a null entry.
        HashSet<String> result = new HashSet<>();
        for (Persistent note : notes) {
            result.add(text(note));
        }
        return result;
    }

    @Test
    public void metadataQueries() {
        Commit crimson = write("Crimson", "/meta/x");
        write("Cobalt", "/meta/y");
        read(repo, s -> {
            RecordMetadataCondition eq = text(MetadataComparison.EQ, "Crimson");
            assertEquals("Crimson", text(s.getLatestPersistentWithAllMetadata(true, eq)));
            // All conditions must hold. "C%" matches both notes but the case-insensitive "crim%"
            // only matches Crimson, so one text remains.
            assertEquals(Arrays.asList("Crimson"), new ArrayList<>(texts(
                s.getLatestPersistentsWithAllMetadataInPath("/meta/%",
                    text(MetadataComparison.ILIKE, "crim%"),
                    text(MetadataComparison.LIKE, "C%")))));
            assertTrue(s.doesPersistentWithMetadataExistInLikePath("/meta/%",
                text(MetadataComparison.LIKE, "Co%")));
            assertFalse(s.doesPersistentWithMetadataExistInLikePath("/meta/%",
                text(MetadataComparison.EQ, "Cyan")));
            // Uses containsAll because notes from other tests share the database.
            assertTrue(texts(s.getLatestPersistentsWithAllMetadata(true))
                .containsAll(Arrays.asList("Crimson", "Cobalt")));
            assertEquals("Crimson",
                text(s.getPersistentWithMetadataAtCommit(crimson.getId(), "/meta/%", eq)));
            try {
                // Both notes match "C%", so the single-result lookup throws instead of choosing
                // one.
                s.getLatestPersistentWithAllMetadataInPath("/meta/%", true,
                    text(MetadataComparison.LIKE, "C%"));
                fail();
            } catch (MultiplePersistentsFoundException expected) {
            }
            return null;
        });
    }

    @Test
    public void directReads() {
        write("r1", "/reader/a");
        write("r2", "/reader/b");
        write("r3", "/reader/c");
        commit(repo,
            s -> s.restore(new Handle("/reader/c", -1)).getPersistenceData().setDeleted(true));
        // PersistentReader is used inside a bare database transaction, without a repository
        // session.
        txManager.begin();
        try {
            PersistentReader reader = new PersistentReader(repo);
            assertEquals("r1", text(reader.readLatestWithPath("/reader/a")));
            assertNull(reader.readLatestWithPath("/reader/c"));
            assertEquals(new HashSet<>(Arrays.asList("r1", "r2")),
                texts(reader.readLatestWithPaths(
                    Arrays.asList("/reader/a", "/reader/b", "/reader/c"))));
            Map<String, Integer> versions = new HashMap<>();
            versions.put("/reader/a", 1);
            versions.put("/reader/b", 1);
            // With true the deleted /reader/c is left out. With false it is included at version 2,
            // the version its deletion wrote.
            assertEquals(versions, reader.getLatestVersionsForPathLike("/reader/", true));
            assertEquals(2,
                (int) reader.getLatestVersionsForPathLike("/reader/", false).get("/reader/c"));
            Handle latest = new Handle("/reader/a", -1);
            // Version 1 of the deleted path can still be read by handle, as "r3".
            Handle first = new Handle("/reader/c", 1);
            Map<Handle, Persistent> byHandle = reader.getPersistentMapForHandles(
                new HashSet<>(Arrays.asList(latest, first)));
            assertEquals("r1", text(byHandle.get(latest)));
            assertEquals("r3", text(byHandle.get(first)));
            assertTrue(reader.persistentExistsUnderPath("/reader/"));
            assertFalse(reader.persistentExistsUnderPath("/reader/c"));
        } finally {
            txManager.end();
        }
    }

    @Test
    public void interceptors() {
        List<String> seen = new ArrayList<>();
        // The registry is a shared singleton, so the finally block clears it and later tests see
        // no interceptors.
        InterceptorRegistry registry = InterceptorRegistry.getInstance();
        registry.registerDirtyInterceptor(
            p -> seen.add("dirty " + p.getPersistenceData().getPath()));
        // The write interceptor appends "!" before the note is stored, so reading it back gives
        // "hook!".
        registry.registerWriteInterceptor(p -> {
            seen.add("write");
            ((Note) p).text += "!";
        });
        registry.registerReadInterceptor(
            p -> seen.add("read " + p.getPersistenceData().getVersionCount()));
        try {
            write("hook", "/hook/a");
            assertEquals("hook!", read(repo, s -> text(s.restore(Note.class, "/hook/a"))));
        } finally {
            registry.clear();
        }
        // Dirty and write run during the commit, and read runs on restore, with version count 1.
        assertEquals(Arrays.asList("dirty /hook/a", "write", "read 1"), seen);
    }
}
