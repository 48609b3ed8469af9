/*
 * Checks that PasswordMatcher masks configured secrets only where they stand as whole words,
 * reports whether it holds any values, and leaves empty input unchanged.
 */
package com.fenmemex.ra.commons.util.regex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class PasswordMatcherTest {

    @Test
    public void masksWholeWordSecrets() {
        PasswordMatcher matcher = new PasswordMatcher(Arrays.asList("pass", "pass word", ""));
        assertTrue(matcher.hasValues());
        // Each match becomes four asterisks whatever its length, the two-word secret is masked as
        // one, and passport, which only starts with pass, is left alone.
        assertEquals("user=**** key=**** passport=x ****",
            matcher.replaceAll("user=pass word key=pass passport=x pass"));
        // Parentheses count as word boundaries, but pass inside passport or bypass does not.
        assertTrue(matcher.contains("(pass)"));
        assertFalse(matcher.contains("passport bypass"));
        assertFalse(new PasswordMatcher(Collections.<String>emptyList()).hasValues());
        assertEquals("", matcher.replaceAll(""));
    }
}
