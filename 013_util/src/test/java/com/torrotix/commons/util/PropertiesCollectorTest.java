/*
 * Checks that running PropertiesCollector as a program prints Java and extended OS properties, a
 * loopback interface entry and a hostname. It also checks that a collector built from
 * newline-separated environment variable names keeps only the listed variables that exist.
 */
package com.torrotix.commons.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.Test;

public class PropertiesCollectorTest {

    @Test
    public void printsCollectedProperties() throws Exception {
        // Standard output is swapped for a UTF-8 buffer around main and restored in the finally
        // block, so output goes back to the console even if main throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            PropertiesCollector.main(new String[0]);
        }
        finally {
            System.setOut(stdout);
        }
        String text = printed.toString("UTF-8");
        assertTrue(text.contains("sys.java.version=" + System.getProperty("java.version")));
        assertTrue(text.contains("sys.extended.os.name=" + OsUtil.getOs().getPlatformName()));
        assertTrue(text.contains("if-lo-"));
        assertTrue(text.contains("Hostname="));

        Properties collected = new PropertiesCollector("PATH\nNO_SUCH_VARIABLE").collect();
        // Only variables that exist are looped over, so PATH must be collected and every other
        // variable must be absent; the unknown name simply adds nothing.
        for (String key : System.getenv().keySet()) {
            assertEquals(key, key.equals("PATH"), collected.containsKey(key));
        }
    }
}
