/*
 * Builds a small tree in a temporary folder, with a dot file, a dot directory and two levels of
 * subdirectories, then checks what each Files iterator returns for it. Results become sorted
 * relative paths, with directories ending in a slash, so each check compares one string no matter
 * the iteration order.
 */
package com.torrotix.commons.util.iterator.files;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File root;

    private static final Pattern TXT = Pattern.compile(".*\\.txt");

    @Before
    public void tree() throws IOException {
        root = folder.getRoot();
        for (String path : new String[] {"a.txt", ".hidden", "b.log", "sub/c.txt",
                "sub/deep/d.txt", ".git/e.txt"}) {
            File file = new File(root, path);
            // mkdirs creates sub, sub/deep and .git as needed; createNewFile then makes each file
            // empty.
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
    }

    private String walk(Iterable<File> files) {
        Set<String> paths = new TreeSet<String>();
        for (File file : files) {
            // Relativizing the file URI against the root gives the relative path, and a
            // directory's file URI ends in a slash, which is why directories show as "sub/".
            paths.add(root.toURI().relativize(file.toURI()).getPath());
        }
        return paths.toString();
    }

    @Test
    public void walksFilesWithPatterns() {
        // The non-recursive forms stay in the root and include dot files; eachFile leaves
        // directories out.
        assertEquals("[.hidden, a.txt, b.log]", walk(Files.eachFile(root)));
        assertEquals("[.git/, .hidden, a.txt, b.log, sub/]",
            walk(Files.eachFileAndDirectory(root)));
        assertEquals("[a.txt, sub/c.txt, sub/deep/d.txt]",
            walk(Files.eachFileRecursive(root, TXT, Files.excludeDotFiles())));
        assertEquals("[.git/, .git/e.txt, .hidden, a.txt, b.log, sub/, sub/c.txt, sub/deep/,"
            + " sub/deep/d.txt]", walk(Files.eachFileAndDirectoryRecursive(root)));
    }

    /** A file pattern leaves directories alone; a directory pattern also stops the descent. */
    @Test
    public void filePatternFiltersFilesAndDirectoryPatternDirectories() {
        assertEquals("[a.txt]", walk(Files.eachFile(root, TXT)));
        // TXT applies only to files here, so directories still appear whatever their names.
        assertEquals("[.git/, a.txt, sub/]", walk(Files.eachFileAndDirectory(root, TXT)));
        assertEquals("[a.txt, b.log, sub/]", walk(Files.eachFileAndDirectory(root,
            Files.excludeDotFiles(), Files.excludeDotFiles())));
        assertEquals("[.git/e.txt, a.txt, sub/c.txt, sub/deep/d.txt]",
            walk(Files.eachFileRecursive(root, TXT)));
        // Excluding dot names for both files and directories drops .hidden and the whole .git
        // subtree.
        assertEquals("[a.txt, b.log, sub/c.txt, sub/deep/d.txt]", walk(Files.eachFileRecursive(root,
            Files.excludeDotFiles(), Files.excludeDotFiles())));
        assertEquals("[.git/, .git/e.txt, a.txt, sub/, sub/c.txt, sub/deep/, sub/deep/d.txt]",
            walk(Files.eachFileAndDirectoryRecursive(root, TXT)));
        // The directory pattern removes .git/ and everything below it, while sub/ and sub/deep/
        // still show even though they don't match TXT.
        assertEquals("[a.txt, sub/, sub/c.txt, sub/deep/, sub/deep/d.txt]",
            walk(Files.eachFileAndDirectoryRecursive(root, TXT, Files.excludeDotFiles())));
    }
}
