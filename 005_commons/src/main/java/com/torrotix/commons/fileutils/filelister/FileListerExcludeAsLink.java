/*
 * Lister that leaves every directory out of the result, keeps symbolic links as link entries, and
 * descends only into real directories, never through links.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

final class FileListerExcludeAsLink
    extends FileListerBase {

    static final FileListerFactory FACTORY = new FileListerFactory() {

        public FileListerExcludeAsLink create(File base, FileFilter filter)
            throws IOException {
            return new FileListerExcludeAsLink(base, filter);
        }


        public String implementationName() {
            return FileListerExcludeAsLink.class.getName();
        }
    };


    FileListerExcludeAsLink(File base, FileFilter filter)
        throws IOException {
        
        super(base, filter);
    }


    /**
     * File.isDirectory resolves links, so a link that points at a directory is also left out,
     * while links to files and dangling links stay in.
     */
    @Override
    protected boolean includeInList(TypedFile file) {
        return !file.translate(base()).isDirectory();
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
