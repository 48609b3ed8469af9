/*
 * Builds a small tree in a temporary folder and checks which typed entries a FileLister returns
 * for each directory and symlink mode and for include patterns. The tree holds a file, a
 * subdirectory with one file, an empty directory, and symlinks to the file and to the
 * subdirectory. Each listing is turned into sorted strings, so the order list() returns is not
 * relied on.
 */
package com.torrotix.commons.fileutils.filelister;

import static org.junit.Assert.assertEquals;

import com.torrotix.commons.fileutils.filelister.FileListerBuilder.Directories;
import com.torrotix.commons.fileutils.filelister.FileListerBuilder.Symlinks;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileListerBuilderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;
    private String target;

    @Before
    public void makeTree() throws Exception {
        root = tmp.newFolder("root");
        File a = new File(root, "a.txt");
        a.createNewFile();
        File sub = new File(root, "sub");
        sub.mkdir();
        new File(sub, "b.log").createNewFile();
        new File(root, "empty").mkdir();
        target = a.getCanonicalPath();
        // Links point at canonical paths, so the expected SYMLINK strings can be built from target
        // and getCanonicalPath.
        Files.createSymbolicLink(new File(root, "link.txt").toPath(), a.getCanonicalFile().toPath());
        Files.createSymbolicLink(new File(root, "linkdir").toPath(), sub.getCanonicalFile().toPath());
    }

    /**
     * A null mode leaves the builder's default. Every call excludes "empty", so only a directory
     * created later can show up as an empty one.
     */
    private List<String> list(Directories directories, Symlinks symlinks, String... includes)
        throws Exception {
        FileListerBuilder builder = new FileListerBuilder(root);
        if (directories != null) {
            builder.directories(directories);
        }
        if (symlinks != null) {
            builder.symlinks(symlinks);
        }
        builder.include(includes);
        builder.exclude("empty");
        FileLister lister = builder.build();
        // base() is canonical, so it is compared with root's canonical file rather than with root.
        assertEquals(root.getCanonicalFile(), lister.base());

        List<String> result = new ArrayList<String>();
        for (TypedFile file : lister.list()) {
            result.add(file.toString());
        }
        Collections.sort(result);
        return result;
    }

    @Test
    public void listsTreeWithLinksInEachMode() throws Exception {
        // defaults: directories excluded, links followed (and below a linked directory too)
        assertEquals(Arrays.asList("REGULAR a.txt", "REGULAR link.txt", "REGULAR linkdir/b.log",
            "REGULAR sub/b.log"), list(null, null));
        // INCLUDE_NON_EMPTY lists sub and the followed linkdir, and with FOLLOW the link to a.txt
        // is reported as a regular file.
        assertEquals(Arrays.asList("DIRECTORY linkdir", "DIRECTORY sub", "REGULAR a.txt",
            "REGULAR link.txt", "REGULAR linkdir/b.log", "REGULAR sub/b.log"),
            list(Directories.INCLUDE_NON_EMPTY, Symlinks.FOLLOW));
        // With AS_LINK, links are reported with their targets and linkdir is not descended into.
        // With EXCLUDE, even the link to a directory is dropped, while INCLUDE_ALL below lists it
        // as a SYMLINK.
        assertEquals(Arrays.asList("REGULAR a.txt", "REGULAR sub/b.log",
            "SYMLINK link.txt -> " + target), list(Directories.EXCLUDE, Symlinks.AS_LINK));
        assertEquals(Arrays.asList("DIRECTORY sub", "REGULAR a.txt", "REGULAR sub/b.log",
            "SYMLINK link.txt -> " + target,
            "SYMLINK linkdir -> " + new File(root, "sub").getCanonicalPath()),
            list(Directories.INCLUDE_ALL, Symlinks.AS_LINK));
    }

    @Test
    public void includeAndExcludePatternsMatchRelativePaths() throws Exception {
        assertEquals(Arrays.asList("REGULAR linkdir/b.log", "REGULAR sub/b.log"),
            list(Directories.INCLUDE_ALL, Symlinks.FOLLOW, "**/*.log"));
        // an empty directory is listed by INCLUDE_ALL alone; the builder's exclude drops "empty"
        new File(root, "empty2").mkdir();
        assertEquals(Arrays.asList("DIRECTORY empty2"),
            list(Directories.INCLUDE_ALL, Symlinks.FOLLOW, "empty*"));
        // INCLUDE_NON_EMPTY drops empty2, so nothing matching the pattern is left.
        assertEquals(Collections.emptyList(),
            list(Directories.INCLUDE_NON_EMPTY, Symlinks.AS_LINK, "empty*"));
    }
}
