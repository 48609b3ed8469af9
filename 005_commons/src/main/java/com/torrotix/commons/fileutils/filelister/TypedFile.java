/*
 * Classifies a path relative to a base as a regular file, directory or symbolic link and records
 * it as an entry holding that relative path. create checks the path with readlink, which asks the
 * Unix helper only when it reports a Unix system, and picks the subclass from the result;
 * createNoSymlinks skips that check and types by the target alone. translate re-roots the stored
 * relative path on any base to reach the disk.
 */
package com.torrotix.commons.fileutils.filelister;

import com.torrotix.commons.util.unix.Unix;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public abstract class TypedFile {

    private static final Logger log = Logger.getLogger(TypedFile.class);


    /**
     * Shared by every call to create for the isUnix and readlink checks.
     */
    private static final Unix unix = new Unix();


    public static TypedFile create(File base, String path)
        throws IOException {

        // getAbsoluteFile makes the path absolute so readlink can compare it with its canonical
        // form.
        File actualFile = new File(base.getAbsoluteFile(), path);
        String linkPath = readlink(actualFile);

        // Without a link target the entry is typed by File.isDirectory; on a non-Unix system this
        // branch is always taken.
        if (linkPath == null) {
            if (actualFile.isDirectory()) {
                return createDirectory(path);
            }
            else {
                return createRegular(path);
            }
        }
        else {
            return createSymlink(path, linkPath);
        }
    }


    /**
     * Types by File.isDirectory alone, which follows links, so a link to a directory becomes a
     * DirectoryFile and a dangling link a RegularFile, both keeping the given path.
     */
    public static TypedFile createNoSymlinks(File base, String path)
        throws IOException {

        if (new File(base, path).isDirectory()) {
            return createDirectory(path);
        }
        else {
            return createRegular(path);
        }
    }


    public static TypedFile createRegular(String path) {
        if (log.isDebugEnabled()) {
            log.debug("Creating regular file for path " + path);
        }

        return new RegularFile(path);
    }


    public static TypedFile createDirectory(String path) {
        if (log.isDebugEnabled()) {
            log.debug("Creating directory file for path " + path);
        }

        return new DirectoryFile(path);
    }


    public static TypedFile createSymlink(String path, String linkPath) {
        if (log.isDebugEnabled()) {
            log.debug("Creating symlink file for path " + path);
        }

        return new SymlinkFile(path, linkPath);
    }


    private static String readlink(File absolute)
        throws IOException {

        String linkPath = null;

        if (unix.isUnix()) {
            //
            // Only call readlink when the canonical form differs from the
            // absolute path or the path is neither a file nor a directory.
            //
            File canonical = absolute.getCanonicalFile();

            // Example: with base /a and path b/c.txt, where /a/b is a link, the canonical form
            // differs from /a/b/c.txt, so readlink runs even for the file below the link; a
            // dangling link is neither file nor directory, so it reaches readlink too.
            if ((absolute.isFile() || absolute.isDirectory()) && absolute.equals(canonical)) {
                //
                // An existing path equal to its canonical form can't be a link.
                //
                if (log.isDebugEnabled()) {
                    log.debug("Path " + absolute + " is not a symlink");
                }
            }
            else {
                try {
                    linkPath = unix.readlink(absolute);
                }
                catch (IOException e) {
                    throw (IOException)
                            new IOException("Unable to resolve link for " + absolute).initCause(e);
                }

                // A path that exists and is no link (a file below a linked directory) is typed by
                // isDirectory in create; a missing path with no target cannot be typed.
                if (linkPath == null && !absolute.exists()) {
                    throw new IOException("Unknown file type for " + absolute);
                }
                else if (linkPath != null) {
                    if (log.isDebugEnabled()) {
                        log.debug("Path " + absolute + " is a symlink to " + linkPath);
                    }
                }
            }
        }
        else {
            if (log.isDebugEnabled()) {
                log.debug("Skipping link resolution for path" + absolute + ": not on unix");
            }
        }

        return linkPath;
    }


    private final String path;


    protected TypedFile(String path) {
        if (path == null) {
            throw new NullPointerException("path");
        }

        this.path = path;
    }


    /**
     * Example: path b/c.txt on base /a gives /a/b/c.txt; whether that file exists is not checked.
     */
    public File translate(File base) {
        if (base == null) {
            throw new NullPointerException("base");
        }

        return new File(base, path());
    }


    /**
     * Gives text such as DIRECTORY docs; SymlinkFile appends the link target.
     */
    public String toString() {
        return type() + " " + path();
    }


    public String path() {
        return path;
    }


    /**
     * Target of a link; the regular and directory subclasses return null.
     */
    public abstract String linkPath();

    public abstract FileType type();
}
