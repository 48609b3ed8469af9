/*
 * Lister that leaves out directories and links to directories, descends through links into their
 * targets, and reports each kept link as the plain file it points to.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

final class FileListerExcludeFollow
    extends FileListerBase {

    static final FileListerFactory FACTORY = new FileListerFactory() {

        public FileListerExcludeFollow create(File base, FileFilter filter)
            throws IOException {
            return new FileListerExcludeFollow(base, filter);
        }


        public String implementationName() {
            return FileListerExcludeFollow.class.getName();
        }
    };


    FileListerExcludeFollow(File base, FileFilter filter)
        throws IOException {

        super(base, filter);
    }


    @Override
    protected boolean includeInList(TypedFile file) {
        if (file.translate(base()).isDirectory()) {
            return false;
        }

        return true;
    }


    @Override
    protected boolean isTraversable(TypedFile file) {
        // The check runs on the resolved path, so a link to a directory is entered and its
        // children are listed under the link's own relative path.
        return file.translate(base()).isDirectory();
    }


    @Override
    protected TypedFile normalize(TypedFile file)
        throws IOException {

        // A link entry keeps its relative path but is retyped by its target; includeInList already
        // dropped directory targets, so it becomes a RegularFile.
        if (file.type() == FileType.SYMLINK) {
            return TypedFile.createNoSymlinks(base(), file.path());
        }

        return file;
    }
}
