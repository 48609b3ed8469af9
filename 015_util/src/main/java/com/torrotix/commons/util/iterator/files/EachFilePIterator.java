package com.torrotix.commons.util.iterator.files;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Returns the regular files directly in a directory whose names match the file pattern.
 */
final class EachFilePIterator extends EachFileAndDirectoryRecursiveIterator {
    
    EachFilePIterator(File directory, Pattern filePattern) {
        super(directory, false, false, filePattern, Files.includeAllFiles());
    }
}
