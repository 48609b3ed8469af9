package com.torrotix.commons.util.iterator.files;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Returns every regular file beneath a directory whose name matches the file pattern.
 */
final class EachFileRecursivePIterator extends EachFileAndDirectoryRecursiveIterator {
    
    EachFileRecursivePIterator(File directory, Pattern filePattern) {
        super(directory, false, true, filePattern, Files.includeAllFiles());
    }
}
