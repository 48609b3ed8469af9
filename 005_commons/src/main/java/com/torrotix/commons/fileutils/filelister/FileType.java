package com.torrotix.commons.fileutils.filelister;

/**
 * The type of a {@link TypedFile}.
 */
public enum FileType {
    REGULAR,
    DIRECTORY,
    SYMLINK
}
