/*
 * Builds rule factories from XML strings. It checks how child factories are found and in what
 * order rules are held, that every rule runs and all its failures come back in one exception, and
 * that bad configurations are refused with ValidationConfigurationException.
 */
package com.torrotix.commons.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class ValidationRuleFactoryTest {
    private static final String RULE = "<validator name='com.torrotix.commons.validation.BadValueRule'";

    /**
     * One named, categorised collection holds a BadValueRule, followed by a top-level BadValueRule
     * marked isWarning='Yes'; both rules fail on the value "x".
     */
    private static final String XML = "<rules><rule_collection name='n' category='c'>" + RULE
            + "><param name='bad' value='x'/></validator></rule_collection>" + RULE
            + " isWarning='Yes'><param name='bad' value='x'/></validator></rules>";

    /** Child factories by name and category; the parent's rules hold the child's first. */
    @Test
    public void buildsRuleSetsFromXml() throws Exception {
        ValidationRuleFactory root = factory(XML);
        ValidationRuleFactory child = root.getChildFactory("n");
        assertSame(child, root.getChildFactoryByCategory("c"));
        // An unknown category falls back to the factory itself, while an unknown name gives null.
        assertSame(root, root.getChildFactoryByCategory("other"));
        assertNull(root.getChildFactory("other"));
        assertEquals(1, child.getValidationRules().getRuleArray().length);
        ValidationRule[] rules = root.getValidationRules().getRuleArray();
        // The root holds two rules, the child's first and then its own, and only the second is a
        // warning.
        assertEquals(2, rules.length);
        assertFalse(rules[0].isWarning());
        assertTrue(rules[1].isWarning());
    }

    /** Every rule runs, and its errors and warnings arrive together in one exception. */
    @Test
    public void reportsErrorsAndWarningsTogether() throws Exception {
        ValidationRules rules = factory(XML).getValidationRules();
        // "ok" differs from "x", so both rules pass and nothing is thrown.
        rules.validate("ok");
        try {
            rules.validate("x");
            fail();
        }
        catch (ValidationException e) {
            ValidationException[] failures = e.getValidationExceptionArray();
            // Both rules fail on "x", yet a single exception carries both failures, the error
            // first and the warning after.
            assertEquals(2, failures.length);
            assertFalse(failures[0].isWarning());
            assertTrue(failures[1].isWarning());
        }
    }

    @Test
    public void refusesBadConfigurations() {
        // The root element is never closed.
        assertRefused("<rules>");
        assertRefused("<rules><validator name='no.such.Rule'/></rules>");
        // NonEmptyDirectoryRule is expected to refuse a parameter it doesn't know, which makes the
        // whole configuration fail.
        assertRefused("<rules><validator name='com.torrotix.commons.validation.rules.NonEmptyDirectoryRule'>"
                + "<param name='a' value='b'/></validator></rules>");
    }

    private static void assertRefused(String xml) {
        try {
            factory(xml);
            fail(xml);
        }
        catch (ValidationConfigurationException expected) {
        }
    }

    private static ValidationRuleFactory factory(String xml) throws ValidationConfigurationException {
        // The XML is parsed from its UTF-8 bytes.
        return ValidationRuleFactory.getValidationRuleFactory(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }
}
