/*
 * Typed entry for a directory found in a listing; it never carries a link target.
 */
package com.torrotix.commons.fileutils.filelister;

class DirectoryFile
    extends TypedFile {

    DirectoryFile(String path) {
        super(path);
    }


    @Override
    public String linkPath() {
        return null;
    }


    @Override
    public FileType type() {
        return FileType.DIRECTORY;
    }
}
