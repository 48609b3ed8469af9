package com.torrotix.commons.util.iterator.files;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Returns every regular file and directory beneath a directory whose name matches the file
 * pattern and the directory pattern respectively; the walk enters only the directories it returns.
 */
final class EachFileAndDirectoryRecursivePPIterator extends EachFileAndDirectoryRecursiveIterator {
    
    EachFileAndDirectoryRecursivePPIterator(
            File directory, Pattern filePattern, Pattern directoryPattern) {
        super(directory, true, true, filePattern, directoryPattern);
    }
}
