package com.torrotix.commons.fileutils;

import com.torrotix.commons.util.FileFilterToRegex;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Accepts the files below a base directory whose path relative to the base matches an include
 * pattern and no exclude pattern; with no include pattern, every path is included.
 *
 * <p>Patterns are file filters as {@link FileFilterToRegex} reads them: {@code *} matches within
 * one path segment, {@code **&#47;} any number of directory levels, {@code ?} one character; for
 * example {@code **&#47;*.txt} or {@code logs/*}.</p>
 */
public class DirectoryFileFilter implements FileFilter {

    private final File base;
    private final List<Pattern> includes = new ArrayList<Pattern>();
    private final List<Pattern> excludes = new ArrayList<Pattern>();


    private DirectoryFileFilter(File base) {
        this.base = base;
    }


    /**
     * @param base The directory the patterns are relative to.
     *
     * @return A filter with no patterns, which accepts every file.
     */
    public static DirectoryFileFilter getFilter(File base) {
        return new DirectoryFileFilter(base);
    }


    public void addIncludes(Set<String> patterns) {
        add(includes, patterns);
    }


    public void addExcludes(Set<String> patterns) {
        add(excludes, patterns);
    }


    /**
     * @param file A file below the base, whose path starts with the base's path.
     */
    public boolean accept(File file) {
        // A base that already ends with the separator, a filesystem root such as "/", adds none.
        int separatorLength = base.getPath().endsWith(File.separator) ? 0 : File.separator.length();
        String path = file.getPath().substring(base.getPath().length() + separatorLength);
        return (includes.isEmpty() || matches(includes, path)) && !matches(excludes, path);
    }


    private static void add(List<Pattern> list, Set<String> patterns) {
        for (String pattern : patterns) {
            list.add(FileFilterToRegex.convert(pattern));
        }
    }


    private static boolean matches(List<Pattern> patterns, String path) {
        for (Pattern pattern : patterns) {
            if (pattern.matcher(path).matches()) {
                return true;
            }
        }
        return false;
    }
}
