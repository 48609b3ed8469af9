/*
 * Lister that includes every filter-accepted entry, directories and links alike, returns links as
 * link entries, and descends only into real directories.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

final class FileListerIncludeAllAsLink
    extends FileListerBase {

    static final FileListerFactory FACTORY = new FileListerFactory() {

        public FileListerIncludeAllAsLink create(File base, FileFilter filter)
            throws IOException {
            return new FileListerIncludeAllAsLink(base, filter);
        }


        public String implementationName() {
            return FileListerIncludeAllAsLink.class.getName();
        }
    };


    FileListerIncludeAllAsLink(File base, FileFilter filter)
        throws IOException {

        super(base, filter);
    }


    @Override
    protected boolean includeInList(TypedFile file) {
        // Everything is included!
        return true;
    }


    @Override
    protected boolean isTraversable(TypedFile file) {
        // A link to a directory is listed but not entered: File.isDirectory in the base lister is
        // true for it, yet its type is SYMLINK.
        return file.type() == FileType.DIRECTORY;
    }


    @Override
    protected TypedFile normalize(TypedFile file) {
        return file;
    }
}
