/*
 * Creates one FileLister variant for a base and filter, and names that variant for debug logging.
 */
package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

interface FileListerFactory {

    public FileLister create(File base, FileFilter filter)
        throws IOException;

    String implementationName();
}
