package com.torrotix.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

@BridgeMethodsAdded
public class CSVUtil {
    /**
     * Ensure the specified value is properly escaped so that it can be exported to a CSV. 
     * @param value the raw value, may be null
     * @return the escaped value, an empty string for a null or empty value
     */
    static public String escapeValue(String value) {
        String escapedValue = "";
        if (value != null && value.length() > 0) {
            
            escapedValue = value;
            boolean addQuotes = false;
            
            if (escapedValue.indexOf("\"") >= 0) {
                addQuotes = true;
                // Embedded quotes are doubled and the value is then wrapped in quotes. For
                // example, a"b becomes "a""b".
                escapedValue = escapedValue.replaceAll("\"", "\"\"");
            }

            // Only quote, space, comma and line breaks trigger quoting. Any other character, such
            // as a tab, is left unquoted.
            if (escapedValue.indexOf(" ") >= 0 || escapedValue.indexOf(",") >= 0
                    || escapedValue.indexOf("\n") >= 0 || escapedValue.indexOf("\r") >= 0) {
                addQuotes = true;
            }
            
            if (addQuotes) {
                escapedValue = "\"" + escapedValue + "\"";
            }
        }
        return escapedValue;
    }
}
