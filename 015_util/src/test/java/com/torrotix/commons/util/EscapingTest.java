package com.torrotix.commons.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EscapingTest {

    @Test
    public void escapesCsvAndJavascript() {
        assertEquals("", CSVUtil.escapeValue(null));
        assertEquals("plain", CSVUtil.escapeValue("plain"));
        assertEquals("\"a\"\"b\"", CSVUtil.escapeValue("a\"b"));
        assertEquals("\"a, b\"", CSVUtil.escapeValue("a, b"));
        assertEquals("\"a\nb\"", CSVUtil.escapeValue("a\nb"));
        assertEquals("\"a\rb\"", CSVUtil.escapeValue("a\rb"));
        assertEquals("it\\'s \\\"x\\\"\\n\\\\ \\u00E9\\u0000", JavascriptUtil.escapeJs("it's \"x\"\n\\ \u00e9\0"));
    }
}
