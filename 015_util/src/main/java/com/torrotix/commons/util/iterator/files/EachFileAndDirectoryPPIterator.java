package com.torrotix.commons.util.iterator.files;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Returns the regular files and directories directly in a directory whose names match the file
 * pattern and the directory pattern respectively.
 */
final class EachFileAndDirectoryPPIterator extends EachFileAndDirectoryRecursiveIterator {
    
    EachFileAndDirectoryPPIterator(
            File directory, Pattern filePattern, Pattern directoryPattern) {
        super(directory, true, false, filePattern, directoryPattern);
    }
}
