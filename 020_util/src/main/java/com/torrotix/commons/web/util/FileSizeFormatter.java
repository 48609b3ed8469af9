package com.torrotix.commons.web.util;

import java.text.DecimalFormat;

public class FileSizeFormatter {

    private static String[] units = { "bytes", "KiB", "MiB", "GiB", "TiB" };
    private static final int kilo = 1024;

    /**
     * Formats a file size to a string for simple display.
     * 
     * @param size the file size to format
     * @return the file size as a string. For example, 25448378 bytes = 24.3 MiB
     */
    public static String formatSize(long size) {
        String result = size + " ";

        // determine the largest discernible unit
        double unitSize = size;
        int unitIndex = 0;
        // Divides by 1024 raised to the index until the value drops below 1024 or the largest
        // unit is reached. For example, 25448378 / 1024^2 is about 24.27, giving "24.3 MiB".
        for (; unitIndex < units.length; unitIndex++) {
            unitSize = size / Math.pow(kilo, unitIndex);
            if (unitSize < kilo || unitIndex == units.length - 1) {
                break;
            }
        }

        // format it as a cleaner floating point number
        DecimalFormat format = new DecimalFormat("#0.0");
        result = format.format(unitSize);
        
        // A whole value drops its trailing ".0", so 1024 bytes gives "1 KiB".
        if (result.endsWith(".0")) {
            result = result.substring(0, result.indexOf(".0")); 
        }

        result += " " + units[unitIndex];

        return result;
    }
}
