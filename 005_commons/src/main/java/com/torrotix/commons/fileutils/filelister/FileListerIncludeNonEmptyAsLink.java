/*
 * Lister that includes files and links as found, includes a directory only when it holds at least
 * one entry, and keeps links as link entries without entering them.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

final class FileListerIncludeNonEmptyAsLink
    extends FileListerBase {

    static final FileListerFactory FACTORY = new FileListerFactory() {

        public FileListerIncludeNonEmptyAsLink create(File base, FileFilter filter)
            throws IOException {
            return new FileListerIncludeNonEmptyAsLink(base, filter);
        }


        public String implementationName() {
            return FileListerIncludeNonEmptyAsLink.class.getName();
        }
    };


    FileListerIncludeNonEmptyAsLink(File base, FileFilter filter)
        throws IOException {

        super(base, filter);
    }


    @Override
    protected boolean includeInList(TypedFile file) {
        // Links and regular files pass without a check, even a link that points at an empty
        // directory.
        if (file.type() != FileType.DIRECTORY) {
            return true;
        }

        // Raw entries are counted, not filtered ones: a directory whose only entry is excluded by
        // the patterns still qualifies, while a null from list, as on a read error, excludes it.
        String[] files = file.translate(base()).list();
        return (files != null && files.length > 0);
    }


    @Override
    protected boolean isTraversable(TypedFile file) {
        return file.type() == FileType.DIRECTORY;
    }


    @Override
    protected TypedFile normalize(TypedFile file) {
        return file;
    }
}
