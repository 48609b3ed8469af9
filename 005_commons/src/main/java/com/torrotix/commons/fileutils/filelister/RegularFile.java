/*
 * Typed entry for a path that is neither a directory nor a link; linkPath is always null.
 */
package com.torrotix.commons.fileutils.filelister;

class RegularFile
    extends TypedFile {

    RegularFile(String path) {
        super(path);
    }


    @Override
    public String linkPath() {
        return null;
    }


    @Override
    public FileType type() {
        return FileType.REGULAR;
    }
}
