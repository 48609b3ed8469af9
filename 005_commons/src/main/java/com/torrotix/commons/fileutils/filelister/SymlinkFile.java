package com.torrotix.commons.fileutils.filelister;

/**
 * A typed file representing a symbolic link and the path it points to.
 */
class SymlinkFile
    extends TypedFile {

    private final String linkPath;


    SymlinkFile(String path, String linkPath) {
        super(path);

        // A link always needs a target. Only the relative path is checked by the superclass.
        if (linkPath == null) {
            throw new NullPointerException("linkPath");
        }

        this.linkPath = linkPath;
    }


    public String linkPath() {
        return linkPath;
    }


    public FileType type() {
        return FileType.SYMLINK;
    }


    public String toString() {
        // Appends " -> " and the target to the base form of type and path.
        return super.toString() + " -> " + linkPath();
    }
}
