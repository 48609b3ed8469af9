package com.torrotix.commons.util.iterator.files;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.iterator.AbstractSentinelIterator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Walks a directory tree and returns every regular file and directory beneath the starting
 * directory. The starting directory itself is not returned.
 * <p>
 * The other iterators of {@link Files} are this walk narrowed: to regular files, to the starting
 * directory's own entries, or to the files and directories whose names match a pattern.
 */
class EachFileAndDirectoryRecursiveIterator extends AbstractSentinelIterator<File> {
    
    /**
     * Holds directories already found but not yet listed. They are taken last-in first-out, so
     * the most recently found directory is listed next.
     */
    private final List<File> directoryStack = new ArrayList<File>();
    
    private Iterator<File> currentDirectory;
    
    private final boolean directories;
    private final boolean recursive;
    private final Pattern filePattern;
    private final Pattern directoryPattern;
    
    EachFileAndDirectoryRecursiveIterator(File directory) {
        this(directory, true, true, Files.includeAllFiles(), Files.includeAllFiles());
    }
    
    /**
     * @param directories whether directories are returned, or regular files alone.
     * @param recursive whether the walk descends into the directories it finds.
     * @param filePattern the pattern that the name of a returned file matches as a whole.
     * @param directoryPattern the pattern that the name of a returned or entered directory
     *        matches as a whole.
     */
    EachFileAndDirectoryRecursiveIterator(File directory, boolean directories,
            boolean recursive, Pattern filePattern, Pattern directoryPattern) {
        this.directories = directories;
        this.recursive = recursive;
        this.filePattern = filePattern;
        this.directoryPattern = directoryPattern;
        // The starting directory is listed once, here, when the iterator is built, not on the
        // first call.
        currentDirectory = IO.listFiles(directory).iterator();
    }
    
    @Override protected File nextItem() {
        File result = null;
        boolean done = false;
        
        while (!done) {
            if (!currentDirectory.hasNext()) {
                if (!directoryStack.isEmpty()) {
                    File directory =
                        directoryStack.remove(directoryStack.size() - 1);
                    currentDirectory = IO.listFiles(directory).iterator();
                } else {
                    currentDirectory = Collections.<File>emptyList().iterator();
                    done = true;
                }
            }
            
            // Note that `done' may transition from false to true in the prior
            // if-statement, so we must check its value again here before
            // proceeding.
            
            while (!done && currentDirectory.hasNext()) {
                File file = currentDirectory.next();
                // Entries that are neither files nor directories, or whose names do not match, are
                // skipped, and the inner loop moves on to the next entry.
                if (file.isFile() && filePattern.matcher(file.getName()).matches()) {
                    result = file;
                    done = true;
                } else if (file.isDirectory()
                        && directoryPattern.matcher(file.getName()).matches()) {
                    if (recursive) {
                        // Pushed so that its contents are listed once the current listing runs out.
                        directoryStack.add(file);
                    }
                    if (directories) {
                        result = file;
                        done = true;
                    }
                }
            }
        }
        
        // Stays null only when the current listing and the stack are both empty.
        return result;
    }
}
