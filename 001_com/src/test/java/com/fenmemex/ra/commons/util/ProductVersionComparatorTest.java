/*
 * Checks that ProductVersionComparator orders versions part by part as numbers, and that malformed
 * strings raise ProductVersionFormatException instead of being ordered.
 */
package com.fenmemex.ra.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ProductVersionComparatorTest {

    @Test
    public void comparesVersionsNumerically() throws Exception {
        // Parts compare as numbers: 10 is greater than 9, so 6.10.0 follows 6.9.1 even though it
        // would sort first as text.
        assertTrue(ProductVersionComparator.isAfter("6.10.0", "6.9.1"));
        assertTrue(ProductVersionComparator.isBefore("6.1.2", "6.1.3.0"));
        // A leading zero does not change a part's value, so 01 equals 1.
        assertTrue(ProductVersionComparator.isAfterOrEquals("6.01.2", "6.1.2"));
        // A non-numeric fifth part is not compared here, while 6.1.2.x in the bad list, with a
        // non-numeric fourth part, is refused.
        assertEquals(0, ProductVersionComparator.compare("6.1.2.7.x", "6.1.2.7"));
        assertFalse(ProductVersionComparator.isAfter("6.1.2", "6.1.2.9"));
    }

    @Test
    public void refusesBadVersions() {
        // Null, empty, non-numeric, two-part and non-numeric-fourth-part strings must each throw;
        // fail(bad) names the one that did not.
        for (String bad : new String[] {null, "", "dev", "6.1", "6.a.2", "6.1.2.x"}) {
            try {
                ProductVersionComparator.compare("6.1.2", bad);
                fail(bad);
            }
            catch (ProductVersionFormatException e) {
                // expected
            }
        }
    }
}
