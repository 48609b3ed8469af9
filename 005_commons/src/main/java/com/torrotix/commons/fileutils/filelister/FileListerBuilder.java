package com.torrotix.commons.fileutils.filelister;

import com.torrotix.commons.fileutils.DirectoryFileFilter;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The builder for {@link FileLister} objects.
 */
public class FileListerBuilder {

    private static final Logger log = Logger.getLogger(FileListerBuilder.class);


    /**
     * Styles of directory handling.  This defines what sort of entries are
     * returned for directories in list().
     */
    public enum Directories {

        /**
         * Exclude all directories.
         *
         * <p>When used with {@link Symlinks#FOLLOW}, then links to directories
         * are also excluded.</p>
         */
        EXCLUDE,
        /**
         * Exclude all empty directories.
         */
        INCLUDE_NON_EMPTY,
        /** Include all directories. */
        INCLUDE_ALL
    }


    /** Styles for symlinks. */
    public enum Symlinks {

        /**
         * Include the files that links point to.
         *
         * <p>Whether the link is included depends on the value of
         * {@link Directories}.<p>
         */
        FOLLOW,
        /**
         * Include symlinks as symlinks.
         *
         * <p>When returning {@link SymlinkFile} objects from list, there is no
         * verification that a file actually exists on disk at the link path.</p>
         */
        AS_LINK
    }


    // All possible enum combinations have a single list entry generator, so
    // it's simple to provide a static mapping of it.
    private static final Map<Directories, Map<Symlinks, FileListerFactory>> factoryMap;

    static {
        // Every Directories and Symlinks pair must get a factory here. A new enum constant without
        // entries makes factory() return null, and build then fails with a NullPointerException.
        factoryMap = new EnumMap<Directories, Map<Symlinks, FileListerFactory>>(Directories.class);

        for (Directories d : Directories.values()) {
            factoryMap.put(d, new EnumMap<Symlinks, FileListerFactory>(Symlinks.class));
        }

        factoryMap.get(Directories.EXCLUDE).put(Symlinks.FOLLOW, FileListerExcludeFollow.FACTORY);
        factoryMap.get(Directories.EXCLUDE).put(Symlinks.AS_LINK, FileListerExcludeAsLink.FACTORY);

        factoryMap.get(Directories.INCLUDE_NON_EMPTY)
                .put(Symlinks.FOLLOW, FileListerIncludeNonEmptyFollow.FACTORY);
        factoryMap.get(Directories.INCLUDE_NON_EMPTY)
                .put(Symlinks.AS_LINK, FileListerIncludeNonEmptyAsLink.FACTORY);

        factoryMap.get(Directories.INCLUDE_ALL).put(Symlinks.FOLLOW, FileListerIncludeAllFollow.FACTORY);
        factoryMap.get(Directories.INCLUDE_ALL).put(Symlinks.AS_LINK, FileListerIncludeAllAsLink.FACTORY);
    }


    //**********************************************************************************************
    // Instance
    //**********************************************************************************************

    private File base;
    /**
     * Defaults match the javadoc of the setters: directories excluded, links followed.
     */
    private Directories directories = Directories.EXCLUDE;
    private Symlinks symlinks = Symlinks.FOLLOW;
    /**
     * Duplicate patterns collapse because these are sets.
     */
    private Set<String> includes = new HashSet<String>();
    private Set<String> excludes = new HashSet<String>();


    //**********************************************************************************************
    // Constructor
    //**********************************************************************************************

    public FileListerBuilder(File base) {
        if (base == null) {
            throw new NullPointerException("base");
        }

        this.base = base;
    }


    /**
     * The base is kept as given and is only made canonical in build().
     */
    public void base(File base) {
        if (base == null) {
            throw new NullPointerException("base");
        }

        this.base = base;
    }


    public File base() {
        return base;
    }


    /**
     * Returns the live set. Changes made through it alter this builder, and a null added this way
     * is rejected by build().
     */
    public Set<String> includes() {
        return includes;
    }


    /**
     * Add patterns to built FileLister includes.
     *
     * @param patterns  The patterns.
     *
     * @throws NullPointerException if provided array is null.
     *
     * @see DirectoryFileFilter
     */
    public void include(String... patterns) {
        if (patterns == null) {
            throw new NullPointerException("patterns");
        }

        // A null element inside the array is accepted here; build() rejects it with an
        // IllegalStateException.
        Collections.addAll(includes, patterns);
    }


    /**
     * Returns the live set, like includes().
     */
    public Set<String> excludes() {
        return excludes;
    }


    /**
     * Add patterns to built FileLister excludes.
     *
     * @param patterns  The patterns.
     *
     * @throws NullPointerException if provided array is null.
     *
     * @see DirectoryFileFilter
     */
    public void exclude(String... patterns) {
        if (patterns == null) {
            throw new NullPointerException("patterns");
        }

        // A null element inside the array is accepted here; build() rejects it with an
        // IllegalStateException.
        Collections.addAll(excludes, patterns);
    }


    public Directories directories() {
        return directories;
    }


    /**
     * Determine how list handles directories.
     *
     * <p>The default directory handling is {@code EXCLUDE}.</p>
     *
     * @param directories  The directories handling style.
     *
     * @throws NullPointerException if provided style is null.
     */
    public void directories(Directories directories) {
        if (directories == null) {
            throw new NullPointerException("directories");
        }

        this.directories = directories;
    }


    public Symlinks symlinks() {
        return symlinks;
    }


    /**
     * Determine how list handles symlinks.
     *
     * <p>The default symlink handling is {@code FOLLOW}.</p>
     *
     * @param symlinks  The symlink handling style.
     *
     * @throws NullPointerException if provided style is null.
     */
    public void symlinks(Symlinks symlinks) {
        if (symlinks == null) {
            throw new NullPointerException("symlinks");
        }

        this.symlinks = symlinks;
    }


    /**
     * Build the file lister with the provided state.
     *
     * @return The file lister.
     *
     * @throws IOException  If there's trouble building.
     */
    public FileLister build()
        throws IOException {

        // Copy all state, in case the builder is modified and build is
        // called again.

        File base = this.base.getCanonicalFile();
        // Copies are taken first so that calls to this builder after build() cannot change the
        // returned lister.
        Directories directories = this.directories;
        Symlinks symlinks = this.symlinks;
            
        Set<String> includes = new HashSet<String>(this.includes);
        Set<String> excludes = new HashSet<String>(this.excludes);

        // The check runs on the copies, because include(), exclude() and the live sets all let
        // null in.
        if (includes.contains(null)) {
            throw new IllegalStateException("Invalid includes: contains null");
        }

        if (excludes.contains(null)) {
            throw new IllegalStateException("Invalid excludes: contains null");
        }

        DirectoryFileFilter filter = DirectoryFileFilter.getFilter(base);

        filter.addIncludes(includes);
        filter.addExcludes(excludes);

        // Never null for the current enums, since the static block fills every pair.
        FileListerFactory factory = factory(directories, symlinks);

        if (log.isDebugEnabled()) {
            // implementationName is used only for this log line.
            log.debug("Building FileLister subtype " + factory.implementationName());
            log.debug("base = " + base);
            log.debug("directories = " + directories);
            log.debug("symlinks = " + symlinks);
            log.debug("includes = " + includes);
            log.debug("excludes = " + excludes);
        }

        return factory.create(base, filter);
    }


    private FileListerFactory factory(Directories directories, Symlinks symlinks) {
        // Both lookups are keyed by enum. directories() and symlinks() reject null, so the keys
        // are always present.
        return factoryMap.get(directories).get(symlinks);
    }
}
