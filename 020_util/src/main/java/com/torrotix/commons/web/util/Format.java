package com.torrotix.commons.web.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Format {
    
    // shared date formats; access them only from synchronized methods.
    private static final DateFormat ISO_DATE_FORMAT;
    private static final DateFormat ISO_DATE_WITH_TIME_FORMAT;
    private static final DateFormat US_DATE_FORMAT;
    private static final DateFormat LUCENE_DATE_FORMAT;
    private static final DateFormat HTTP_DATE_FORMAT;
    
    static {
        // The first four formats use the JVM default time zone; HTTP dates are in English and GMT.
        // The static synchronized methods all lock on Format.class, so calls to them run one at a
        // time.
        ISO_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
        ISO_DATE_WITH_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        US_DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy");
        LUCENE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
        HTTP_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        HTTP_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    // thread-safe date methods
    public static synchronized String formatIsoDate(Date date) {
        String result = null;
        // A null date yields null instead of throwing.
        if (null != date) {
            result = ISO_DATE_FORMAT.format(date);
        }
        return result;
    }

    public static synchronized Date parseIsoDate(String dateString) 
        throws ParseException {
        return ISO_DATE_FORMAT.parse(dateString);
    }
    
    public static synchronized String formatIsoDateWithTime(Date date) {
        String result = null;
        if (null != date) {
            result = ISO_DATE_WITH_TIME_FORMAT.format(date);
        }
        return result;
    }

    public static synchronized Date parseIsoDateWithTime(String dateString) 
        throws ParseException {
        return ISO_DATE_WITH_TIME_FORMAT.parse(dateString);
    }
    
    public static synchronized String formatUsDate(Date date) {
        String result = null;
        if (null != date) {
            result = US_DATE_FORMAT.format(date);
        }
        return result;
    }

    public static synchronized String formatHttpDate(Date date) {
        String result = null;
        if (null != date) {
            result = HTTP_DATE_FORMAT.format(date);
        }
        return result;
    }

    public static synchronized Date parseUsDate(String dateString) 
        throws ParseException {
        return US_DATE_FORMAT.parse(dateString);
    }
    
    public static synchronized String formatLucene(Date date) {
        String result = null;
        if (null != date) {
            result = LUCENE_DATE_FORMAT.format(date);
        }
        return result;
    }
    
    public static synchronized Date parseLuceneDate(String dateString) 
        throws ParseException {
        return LUCENE_DATE_FORMAT.parse(dateString);
    }
    
    // lucene-safe numeric methods
    
    public static String formatLucene(Double d) {
        // Always at least two integer digits and one fraction digit, e.g. 3.14 gives "03.1".
        NumberFormat format = new DecimalFormat("00.0");
        String result = format.format(d);
        
        // replace the negative sign with an underline
        result = postFormatLuceneNumber(result);
        
        return result;
    }

    public static String formatLucene(Integer i) {
        String result = i.toString();
        
        // padd-left the value so it is as long as Integer.MAX_VALUE; the zeros go after a minus sign
        int maxLength = Integer.toString(Integer.MAX_VALUE).length();
        while (result.length() < maxLength) {
            result = result.startsWith("-") ? "-0" + result.substring(1) : "0" + result;
        }
        
        // replace the negative sign with an underline
        result = postFormatLuceneNumber(result);
        
        return result;
    }

    public static String formatLucene(Long l) {
        String result = l.toString();
        
        // padd-left the value so it is as long as Long.MAX_VALUE; the zeros go after a minus sign
        int maxLength = Long.toString(Long.MAX_VALUE).length();
        while (result.length() < maxLength) {
            result = result.startsWith("-") ? "-0" + result.substring(1) : "0" + result;
        }
        
        // replace the negative sign with an underline
        result = postFormatLuceneNumber(result);
        
        return result;
    }

    /**
     * Remove all of the HTML tags from a source String.
     * 
     * @param src The source String
     * @return The String with the HTML tags removed
     */
    public static String stripHtmlTags(String src) {
        String result = src;
        if (result != null) {
            // Each tag is removed from '<' to the nearest '>'. Each entity is replaced by a space,
            // so "a&amp;b" becomes "a b".
            result = result.replaceAll("\\<\\p{ASCII}*?>", "");
            result = result.replaceAll("&.*?;", " ");
        }
        return result;
    }
    
    /**
     * Remove any path information from a fully-qualified file name. This works
     * with either forward slashes or back slashes, depending on what the name
     * looks like. The order of operations is important, because you won't be
     * able to figure out if it has backslashes after stripping forward-slashed
     * file names.
     * 
     * @pre Assumes the file name is valid and contains a valid filename as the
     *      last element.
     * @param fileName The filename to strip path from.
     * @return Just the filename portion.
     */
    public static String stripPath(String fileName) {
        String result = fileName;
        
        // A drive-letter path such as "C:\dir\f.txt" is split on backslashes, giving "f.txt". A
        // backslash path without a drive letter is left whole.
        if (result.matches("[A-Za-z]:\\\\.*")) {
            String[] split = result.split("\\\\");
            result = split[split.length - 1];
        }
        else if (result.matches("/*.*")){
            String[] split = result.split("/");
            result = split[split.length - 1];
        }
        
        return result;
    }
    
    /**
     * Replace all matching URLs in a String with an HTML tag that links to that
     * URL. For instance, "http://host.example/index.html" would be replaced with
     * "<a href="http://host.example/index.html" ...>http://host.example/index.html</a>".
     * 
     * @param text The source String.
     */
    public static String addLinks(String text) {
        String result = text;
        
        Pattern pattern = Pattern.compile(
                "[a-zA-Z]+\\://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*"
                + "[-a-zA-Z0-9+&@#/%=~_|]");
        
        Matcher matcher = pattern.matcher(result);
        // Each URL is wrapped where it was found, so a URL that is a prefix of another
        // ("http://host" and "http://host/page") is never wrapped inside the other's anchor.
        StringBuffer linked = new StringBuffer();
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();
            
            String url = result.substring(start, end);
            // URLs with the javascript, vbscript or data scheme are left as plain text, matched
            // case-insensitively.
            if (!hasScriptScheme(url)) {
                String link = "<a href=\"" + url + "\" target=\"_blank\" "
                    + "title=\"click to open URL in a new frame\">"
                    + url + "</a>";
                matcher.appendReplacement(linked, Matcher.quoteReplacement(link));
            }
        }
        matcher.appendTail(linked);
        
        return linked.toString();
    }
    
    private static boolean hasScriptScheme(String url) {
        // Every match contains "://", so indexOf here always finds a colon.
        String scheme = url.substring(0, url.indexOf(':'));
        return scheme.equalsIgnoreCase("javascript")
            || scheme.equalsIgnoreCase("vbscript")
            || scheme.equalsIgnoreCase("data");
    }
    
    private static String postFormatLuceneNumber(String number) {
        // The parse methods below reverse this, turning '_' back into '-' before parsing.
        return number.replace('-', '_');
    }
    
    private static String preParseLuceneNumber(String number) {
        return number.replace('_', '-');
    }
    
    public static Double parseLuceneDouble(String number) {
        String preParsed = preParseLuceneNumber(number);
        return Double.parseDouble(preParsed);
    }
    
    public static Long parseLuceneLong(String number) {
        String preParsed = preParseLuceneNumber(number);
        return Long.parseLong(preParsed);
    }
    
    public static Integer parseLuceneInteger(String number) {
        String preParsed = preParseLuceneNumber(number);
        return Integer.parseInt(preParsed);
    }
    
    /**
     * Replace all sequences of whitespace characters with a single space.
     * 
     * @param src The string to flatten whitespaces out of.
     * @return The string with all sequences of whitespace characters replaced with a single space. 
     */
    public static String flattenWhitespaces(String src) {
        String result = src;
        if (result != null) {
            result = result.replaceAll("\\s+", " ");  // Remove all sequences of multiple spaces and on new lines.
            result = result.trim(); // Remove the buffering spaces from the beginning and end of the String.
        }
        return result;
    }
}
