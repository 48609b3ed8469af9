package com.torrotix.commons.util.iterator.files;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Returns every regular file whose name matches the file pattern, beneath a directory and the
 * directories whose names match the directory pattern.
 */
final class EachFileRecursivePPIterator extends EachFileAndDirectoryRecursiveIterator {
    
    EachFileRecursivePPIterator(
            File directory, Pattern filePattern, Pattern directoryPattern) {
        super(directory, false, true, filePattern, directoryPattern);
    }
}
