package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Lists the files below a base directory. Built by {@link FileListerBuilder}.
 */
public abstract class FileLister {

    /**
     * @return The canonical base directory.
     */
    public abstract File base();


    /**
     * @return The listed entries, with paths relative to {@link #base()}.
     *
     * @throws IOException if a file cannot be typed.
     */
    public abstract List<TypedFile> list()
        throws IOException;
}
