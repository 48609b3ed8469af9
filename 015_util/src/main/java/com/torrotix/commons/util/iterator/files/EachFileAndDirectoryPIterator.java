package com.torrotix.commons.util.iterator.files;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Returns the directories directly in a directory, and its regular files whose names match the
 * file pattern.
 */
final class EachFileAndDirectoryPIterator extends EachFileAndDirectoryRecursiveIterator {
    
    EachFileAndDirectoryPIterator(File directory, Pattern filePattern) {
        super(directory, true, false, filePattern, Files.includeAllFiles());
    }
}
