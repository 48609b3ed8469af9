/*
 * Tests how Handle parses and formats strings made of a path plus either a ".version" or a
 * "#commit" suffix, how handles compare, and which strings it rejects.
 */
package com.torrotix.air.vc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class HandleTest {

    @Test
    public void parseAndFormat() {
        // Ampersands in the input come back as slashes: "&a&b.3" gives path "/a/b" and version 3.
        Handle version = new Handle("&a&b.3");
        assertEquals("/a/b", version.getPath());
        assertEquals(3, (int) version.getVersion());
        assertNull(version.getCommit());
        assertEquals("/a/b.3", version.toString());
        assertEquals(new Handle("/a/b", 3), version);
        assertEquals(new Handle("/a/b", 3).hashCode(), version.hashCode());

        // Only the trailing suffix is split off, so dots inside "/a/b.c" stay in the path.
        Handle commit = new Handle("/a/b.c#7");
        assertEquals("/a/b.c", commit.getPath());
        assertEquals(7L, (long) commit.getCommit());
        assertEquals("/a/b.c#7", commit.toString());
        // A commit handle differs from a version handle with the same number.
        assertFalse(commit.equals(new Handle("/a/b.c", 7)));
        // In "/a/b#7.2" the trailing ".2" is the version, so "#7" stays in the path.
        assertEquals("/a/b#7", new Handle("/a/b#7.2").getPath());

        // A commit of 0 counts as the latest version, prints as ".-1", and reads back as an equal
        // handle.
        Handle latest = new Handle("/a", 0L);
        assertTrue(latest.isForLatestVersion());
        assertEquals("/a.-1", latest.toString());
        assertEquals(latest, new Handle(latest.toString()));
    }

    @Test
    public void badHandles() {
        // Rejected: no suffix, a version that is not a number, and an empty commit.
        for (String bad : new String[] {"/a", "/a.x", "/a#"}) {
            try {
                new Handle(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
