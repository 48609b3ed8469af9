/*
 * Lister that resolves links throughout: it keeps files and links to files, keeps directories and
 * links to directories only when non-empty, descends through links, and retypes each kept link by
 * its target.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

final class FileListerIncludeNonEmptyFollow
    extends FileListerBase {

    static final FileListerFactory FACTORY = new FileListerFactory() {

        public FileListerIncludeNonEmptyFollow create(File base, FileFilter filter)
            throws IOException {
            return new FileListerIncludeNonEmptyFollow(base, filter);
        }


        public String implementationName() {
            return FileListerIncludeNonEmptyFollow.class.getName();
        }
    };


    FileListerIncludeNonEmptyFollow(File base, FileFilter filter)
        throws IOException {

        super(base, filter);
    }


    @Override
    protected boolean includeInList(TypedFile file) {
        File actualFile = file.translate(base());

        // isFile follows links, so a link to a file is kept here; a dangling link fails both this
        // test and list, which returns null, and is left out.
        if (actualFile.isFile()) {
            return true;
        }

        String[] files = actualFile.list();
        return (files != null && files.length > 0);
    }


    @Override
    protected boolean isTraversable(TypedFile file) {
        return file.translate(base()).isDirectory();
    }


    @Override
    protected TypedFile normalize(TypedFile file)
        throws IOException {

        if (file.type() == FileType.SYMLINK) {
            // Only kept links get here, so the target is a file or a non-empty directory.
            return TypedFile.createNoSymlinks(base(), file.path());
        }

        return file;
    }
}
