/*
 * Checks two converters. In FileFilterToRegex, a single star stays within one path segment, a
 * double star crosses segments, either slash separates segments, and regex metacharacters are
 * taken literally. In WildcardToRegex, a star also crosses slashes.
 */
package com.torrotix.commons.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import org.junit.Test;

public class PatternsTest {

    @Test
    public void convertsFileFiltersAndWildcards() {
        Pattern files = FileFilterToRegex.convert("src/**/*.txt");
        assertTrue(files.matcher("src/a.txt").matches());
        // Backslashes count as separators too, and ** here spans two directory levels.
        assertTrue(files.matcher("src\\a\\b\\c.txt").matches());
        assertFalse(files.matcher("src/a.txtx").matches());
        assertFalse(files.matcher("other/a.txt").matches());
        assertFalse(FileFilterToRegex.convert("*.txt").matcher("a/b.txt").matches());
        assertTrue(FileFilterToRegex.convert("a+b(1).$").matcher("a+b(1).$").matches());

        Pattern wild = WildcardToRegex.convert("a?c*.log");
        assertTrue(wild.matcher("abc-1/x.log").matches());
        // ? needs exactly one character, so "ac.log", with nothing between a and c, fails.
        assertFalse(wild.matcher("ac.log").matches());
        // A pattern of just a space is expected to match the empty string.
        assertTrue(WildcardToRegex.convert(" ").matcher("").matches());
    }
}
