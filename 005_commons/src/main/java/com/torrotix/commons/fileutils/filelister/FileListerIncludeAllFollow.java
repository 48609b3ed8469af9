/*
 * Lister that includes every filter-accepted entry, descends through links into the directories
 * they point to, and replaces each link with an entry typed by its target.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

final class FileListerIncludeAllFollow
    extends FileListerBase {

    static final FileListerFactory FACTORY = new FileListerFactory() {

        public FileListerIncludeAllFollow create(File base, FileFilter filter)
            throws IOException {
            return new FileListerIncludeAllFollow(base, filter);
        }


        public String implementationName() {
            return FileListerIncludeAllFollow.class.getName();
        }
    };


    FileListerIncludeAllFollow(File base, FileFilter filter)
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
        // Resolving the path means a link to a directory is entered, its children appearing below
        // the link's own relative path.
        return file.translate(base()).isDirectory();
    }


    @Override
    protected TypedFile normalize(TypedFile file)
        throws IOException {

        // A dangling link resolves to no directory, so it comes back as a RegularFile.
        if (file.type() == FileType.SYMLINK) {
            return TypedFile.createNoSymlinks(base(), file.path());
        }

        return file;
    }
}
