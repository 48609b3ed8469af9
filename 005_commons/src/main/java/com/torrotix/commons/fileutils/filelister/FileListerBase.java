package com.torrotix.commons.fileutils.filelister;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Walks the base tree depth-first. Subclasses decide which entries are listed, how each is
 * normalized, and which directories are descended.
 */
abstract class FileListerBase
    extends FileLister {

    private static final Logger log = Logger.getLogger(FileListerBase.class);

    private final File base;
    private final FileFilter filter;


    FileListerBase(File base, FileFilter filter)
        throws IOException {

        if (base == null) {
            throw new NullPointerException("base");
        }

        if (filter == null) {
            throw new NullPointerException("filter");
        }

        // Stored in canonical form so relativize can strip it as a plain prefix from the child
        // paths that listFiles builds from it.
        this.base = base.getCanonicalFile();
        this.filter = filter;
    }


    public File base() {
        return base;
    }


    public List<TypedFile> list()
        throws IOException {

        List<TypedFile> result = new ArrayList<TypedFile>();
        // Each directory's entries appear in listFiles order. An entry is added before its own
        // children are scanned.
        list(result, base);
        return result;
    }


    /**
     * Determine whether the provided file should be included in list result.
     *
     * @param file  The provided file.
     *
     * @return {@code true} if the provided file should be included in list result,
     *         or {@code false} otherwise.
     *
     * @throws IOException if the implementation throws from this method.
     */
    protected abstract boolean includeInList(TypedFile file)
        throws IOException;


    /**
     * Get a normalized or translated version (if necessary) of the provided
     * file.
     *
     * <p>This method is invoked for every file after it has been determined to
     * be included in the list result.  Its purpose is to resolve any links or
     * other virtual files into real files for inclusion in list.</p>
     *
     * @param file  The provided file.
     *
     * @return The normalized version of provided file.
     *
     * @throws IOException  if the implementation throws from this method.
     */
    protected abstract TypedFile normalize(TypedFile file)
        throws IOException;


    /**
     * Determine whether the provided file should be treated as a directory that
     * can be traversed to list contents.
     *
     * @param file  The provided file.
     *
     * @return {@code true} if the provided file is a traversable directory, or
     *         {@code false} otherwise.
     *
     * @throws IOException  if the implementation throws from this method.
     */
    protected abstract boolean isTraversable(TypedFile file)
        throws IOException;


    private void list(List<TypedFile> result, File base)
        throws IOException {

        File[] files = base.listFiles();

        // listFiles gives null when the path is not a directory or cannot be read. Such a path
        // contributes nothing.
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (log.isTraceEnabled()) {
                log.trace("Scanning for match at " + file);
            }

            TypedFile typed = null;

            // The filter controls only inclusion. Descent is decided separately below, so a
            // directory the filter rejects is still scanned for matching children.
            if (filter.accept(file)) {
                typed = newTypedFile(file);

                if (includeInList(typed)) {
                    if (log.isTraceEnabled()) {
                        log.trace(file + " matched, adding to result");
                    }

                    result.add(normalize(typed));
                }
            }

            // isDirectory follows links, so a link to a directory reaches isTraversable. That
            // method decides whether links are descended.
            if (file.isDirectory()) {
                //
                // The TypedFile has not been created in the check above if this
                // file was not accepted by the file filter; reuse it otherwise.
                //
                if (typed == null) {
                    typed = newTypedFile(file);
                }

                if (isTraversable(typed)) {
                    if (log.isTraceEnabled()) {
                        log.trace(file + " is traversable, scanning children");
                    }

                    list(result, file);
                }
            }
        }
    }


    private TypedFile newTypedFile(File file)
        throws IOException {

        if (log.isTraceEnabled()) {
            log.trace("Creating TypedFile for " + file);
        }

        String path = relativize(file);
        return TypedFile.create(base(), path);
    }


    /**
     * The file path must start with the base path plus one separator. For example, base "/a/b"
     * gives 4 + 1 = 5, and "/a/b/c.txt".substring(5) is "c.txt". A base that already ends with the
     * separator, a filesystem root such as "/", adds none.
     */
    private String relativize(File file) {
        int separatorLength = base().getPath().endsWith(File.separator) ? 0 : File.separator.length();
        int basePathLength = base().getPath().length() + separatorLength;
        return file.getPath().substring(basePathLength);
    }
}
