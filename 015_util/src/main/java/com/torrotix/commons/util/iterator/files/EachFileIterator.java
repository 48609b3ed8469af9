package com.torrotix.commons.util.iterator.files;

import java.io.File;

/**
 * Returns the regular files directly in a directory.
 */
final class EachFileIterator extends EachFileAndDirectoryRecursiveIterator {
    
    EachFileIterator(File directory) {
        super(directory, false, false, Files.includeAllFiles(), Files.includeAllFiles());
    }
}
