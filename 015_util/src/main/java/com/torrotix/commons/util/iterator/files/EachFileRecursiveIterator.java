package com.torrotix.commons.util.iterator.files;

import java.io.File;

/**
 * Returns every regular file beneath a directory.
 */
final class EachFileRecursiveIterator extends EachFileAndDirectoryRecursiveIterator {
    
    EachFileRecursiveIterator(File directory) {
        super(directory, false, true, Files.includeAllFiles(), Files.includeAllFiles());
    }
}
