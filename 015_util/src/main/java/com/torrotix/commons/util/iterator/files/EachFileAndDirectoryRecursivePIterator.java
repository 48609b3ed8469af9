package com.torrotix.commons.util.iterator.files;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Returns every directory beneath a directory, and every regular file whose name matches the
 * file pattern.
 */
final class EachFileAndDirectoryRecursivePIterator extends EachFileAndDirectoryRecursiveIterator {
    
    EachFileAndDirectoryRecursivePIterator(File directory, Pattern filePattern) {
        super(directory, true, true, filePattern, Files.includeAllFiles());
    }
}
