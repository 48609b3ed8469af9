/*
 * Checks NonEmptyDirectoryRule through a ValidationRules set, passing both File objects and path
 * strings, with and without a configurator name. The helper returns the first validation message,
 * or null when validation passes, so each case compares one message.
 */
package com.torrotix.commons.validation.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrotix.commons.validation.ValidationException;
import com.torrotix.commons.validation.ValidationRules;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NonEmptyDirectoryRuleTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Only a path to a non-empty directory passes, with or without a configurator name. */
    @Test
    public void acceptsOnlyNonEmptyDirectories() throws Exception {
        File dir = tmp.newFolder("d");
        // The new folder starts empty, so it fails both as a File and as a path string.
        assertTrue(failure(dir, null).endsWith("is empty."));
        assertTrue(failure(dir.getPath(), "field").endsWith("is empty."));
        File file = new File(dir, "f");
        assertTrue(file.createNewFile());
        // Once f exists, the same directory passes.
        assertNull(failure(dir.getPath(), null));
        assertNull(failure(dir, "field"));
        // f is a regular file, so it fails as not a directory.
        assertTrue(failure(file, "field").endsWith("is not a directory."));
        assertTrue(failure(new File(dir, "none"), null).startsWith("Nothing found"));
        // A value that is neither a File nor a String fails with this fixed message.
        assertEquals("Validation object must be a file or string", failure(42, null));
    }

    private static String failure(Object value, String configuratorName) {
        ValidationRules rules = new ValidationRules();
        rules.addRule(new NonEmptyDirectoryRule());
        try {
            rules.validate(value, configuratorName);
            return null;
        }
        catch (ValidationException e) {
            // Only the first message is read, since the set holds a single rule.
            return e.getValidationMessageArray()[0];
        }
    }
}
