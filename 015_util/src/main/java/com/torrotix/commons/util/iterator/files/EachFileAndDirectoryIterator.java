package com.torrotix.commons.util.iterator.files;

import java.io.File;

/**
 * Returns the regular files and directories directly in a directory.
 */
final class EachFileAndDirectoryIterator extends EachFileAndDirectoryRecursiveIterator {
    
    EachFileAndDirectoryIterator(File directory) {
        super(directory, true, false, Files.includeAllFiles(), Files.includeAllFiles());
    }
}
