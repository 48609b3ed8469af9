package com.torrotix.commons.util.iterator.files;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.iterator.AbstractSentinelIterator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Walks a directory tree and returns every regular file and directory beneath the starting
 * directory. The starting directory itself is not returned.
 */
final class EachFileAndDirectoryRecursiveIterator extends AbstractSentinelIterator<File> {
    
    /**
     * Holds directories already returned but not yet listed. They are taken last-in first-out, so
     * the most recently found directory is listed next.
     */
    private final List<File> directoryStack = new ArrayList<File>();
    
    private Iterator<File> currentDirectory;
    
    EachFileAndDirectoryRecursiveIterator(File directory) {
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
                // Entries that are neither files nor directories are skipped, and the inner loop
                // moves on to the next entry.
                if (file.isFile()) {
                    result = file;
                    done = true;
                } else if (file.isDirectory()) {
                    // Pushed so that its contents are listed once the current listing runs out.
                    directoryStack.add(file);
                    result = file;
                    done = true;
                }
            }
        }
        
        // Stays null only when the current listing and the stack are both empty.
        return result;
    }
}
