/*
 * Builds reusable Iterable views over the contents of a directory. Each factory method checks its
 * arguments for null when it is called, then returns an anonymous Iterable whose iterator() makes
 * a fresh iterator of the matching variant. The variants differ in whether they descend into
 * subdirectories, whether they return directories, and which name patterns they apply. Callers can
 * pass the two shared compiled patterns from excludeDotFiles() and includeAllFiles() as filters.
 */
package com.torrotix.commons.util.iterator.files;

import com.torrotix.commons.util.Check;

import java.io.File;
import java.util.Iterator;
import java.util.regex.Pattern;

public final class Files {
    
    public static Iterable<File> eachFile(final File directory) {
        // The null check runs at call time rather than on first iteration, so a null directory
        // fails here, and the message names "directory".
        final File d = Check.nonNull(directory, "directory");
        return new Iterable<File>() {
            // A new iterator is built on every call, so the same Iterable can be looped over many
            // times, and each loop walks the directory again from the start.
            public Iterator<File> iterator() {
                return new EachFileIterator(d);
            }
        };
    }
    
    public static Iterable<File> eachFile(
            final File directory, final Pattern filePattern) {
        final File d = Check.nonNull(directory, "directory");
        final Pattern fp = Check.nonNull(filePattern, "filePattern");
        return new Iterable<File>() {
            public Iterator<File> iterator() {
                return new EachFilePIterator(d, fp);
            }
        };
    }
    
    public static Iterable<File> eachFileAndDirectory(final File directory) {
        final File d = Check.nonNull(directory, "directory");
        return new Iterable<File>() {
            public Iterator<File> iterator() {
                return new EachFileAndDirectoryIterator(d);
            }
        };
    }
    
    public static Iterable<File> eachFileAndDirectory(
            final File directory, final Pattern filePattern) {
        final File d = Check.nonNull(directory, "directory");
        final Pattern fp = Check.nonNull(filePattern, "filePattern");
        return new Iterable<File>() {
            public Iterator<File> iterator() {
                return new EachFileAndDirectoryPIterator(d, fp);
            }
        };
    }
    
    public static Iterable<File> eachFileAndDirectory(final File directory,
            final Pattern filePattern, final Pattern directoryPattern) {
        final File d = Check.nonNull(directory, "directory");
        final Pattern fp = Check.nonNull(filePattern, "filePattern");
        final Pattern dp = Check.nonNull(directoryPattern, "directoryPattern");
        return new Iterable<File>() {
            public Iterator<File> iterator() {
                return new EachFileAndDirectoryPPIterator(d, fp, dp);
            }
        };
    }
    
    public static Iterable<File> eachFileAndDirectoryRecursive(
            final File directory) {
        final File d = Check.nonNull(directory, "directory");
        return new Iterable<File>() {
            public Iterator<File> iterator() {
                // The recursive iterator lists the directory in its constructor, so that listing
                // happens when iterator() is called. Both of its patterns are ".*", so it returns
                // every regular file and directory below d, dot-named ones included, but never d
                // itself.
                return new EachFileAndDirectoryRecursiveIterator(d);
            }
        };
    }
    
    public static Iterable<File> eachFileAndDirectoryRecursive(
            final File directory, final Pattern filePattern) {
        final File d = Check.nonNull(directory, "directory");
        final Pattern fp = Check.nonNull(filePattern, "filePattern");
        return new Iterable<File>() {
            public Iterator<File> iterator() {
                return new EachFileAndDirectoryRecursivePIterator(d, fp);
            }
        };
    }
    
    /**
     * All three arguments are checked before the Iterable is built, so a null in any of them fails
     * at once, even if the result is never iterated.
     */
    public static Iterable<File> eachFileAndDirectoryRecursive(
            final File directory,
            final Pattern filePattern,
            final Pattern directoryPattern) {
        final File d = Check.nonNull(directory, "directory");
        final Pattern fp = Check.nonNull(filePattern, "filePattern");
        final Pattern dp = Check.nonNull(directoryPattern, "directoryPattern");
        return new Iterable<File>() {
            public Iterator<File> iterator() {
                return new EachFileAndDirectoryRecursivePPIterator(d, fp, dp);
            }
        };
    }
    
    public static Iterable<File> eachFileRecursive(final File directory) {
        final File d = Check.nonNull(directory, "directory");
        return new Iterable<File>() {
            public Iterator<File> iterator() {
                return new EachFileRecursiveIterator(d);
            }
        };
    }
    
    public static Iterable<File> eachFileRecursive(
            final File directory, final Pattern filePattern) {
        final File d = Check.nonNull(directory, "directory");
        final Pattern fp = Check.nonNull(filePattern, "filePattern");
        return new Iterable<File>() {
            public Iterator<File> iterator() {
                return new EachFileRecursivePIterator(d, fp);
            }
        };
    }
    
    public static Iterable<File> eachFileRecursive(final File directory,
            final Pattern filePattern, final Pattern directoryPattern) {
        final File d = Check.nonNull(directory, "directory");
        final Pattern fp = Check.nonNull(filePattern, "filePattern");
        final Pattern dp = Check.nonNull(directoryPattern, "directoryPattern");
        return new Iterable<File>() {
            public Iterator<File> iterator() {
                return new EachFileRecursivePPIterator(d, fp, dp);
            }
        };
    }
    
    public static Pattern excludeDotFiles() {
        // The negative lookahead rejects a name that starts with a period. Under a whole-name
        // match, ".git" fails and "a.txt" matches.
        return excludeDotFilesPattern;
    }
    
    public static Pattern includeAllFiles() {
        // The pattern is compiled without DOTALL, so under a whole-name match a name containing a
        // line terminator does not match it.
        return includeAllFilesPattern;
    }
    
    private static final Pattern excludeDotFilesPattern =
        Pattern.compile("(?!\\.).*");
    private static final Pattern includeAllFilesPattern = Pattern.compile(".*");
    
    private Files() {
        // Throwing here, and not only keeping the constructor private, also stops instantiation
        // through reflection.
        throw new UnsupportedOperationException();
    }
}
