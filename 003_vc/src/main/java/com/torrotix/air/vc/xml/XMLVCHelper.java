package com.torrotix.air.vc.xml;

import com.torrotix.air.vc.VCHelper;
import com.torrotix.commons.xml.marshall.BaseXMLHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Static methods here check and repair text so that it fits the XML Char production. Reference
 * syntax is checked outside CDATA blocks only.
 */
public abstract class XMLVCHelper<T> extends BaseXMLHelper<T>
        implements VCHelper<T> {
    /**
     * Each thread gets its own factory, because JAXP does not require TransformerFactory to be
     * thread-safe.
     */
    static final ThreadLocal<TransformerFactory> transformerFactory =
            new ThreadLocal<TransformerFactory>() {
                protected TransformerFactory initialValue() {
                    return TransformerFactory.newInstance();
                }
            };

    private static final Logger log = Logger.getLogger(XMLVCHelper.class);

    private static final String CDATA_BEGIN = "<![CDATA[";
    private static final String CDATA_END = "]]>";

    private static final String quot = "&quot;";
    private static final String lt = "&lt;";
    private static final String gt = "&gt;";
    private static final String amp = "&amp;";
    private static final String apos = "&apos;";

    private static final String[] refs = { quot, lt, gt, amp, apos };
    /**
     * Sized 103 so that 'f' (102) is the highest index. decodeHexDigit rejects anything at or
     * above the length, and every slot not filled below stays -1.
     */
    private static final int[] hex = new int[103];
    static {
        Arrays.fill(hex, -1);
        for (char c = '0'; c <= '9'; c++) {
            hex[c] = c - '0';
        }
        for (char c = 'A'; c <= 'F'; c++) {
            hex[c] = c - 'A' + 10;
        }
        for (char c = 'a'; c <= 'f'; c++) {
            hex[c] = c - 'a' + 10;
        }
    }

    public static String replaceIllegalXmlChars(String input) {
        // Input must not be null. Text that already passes, including the empty string, is
        // returned as the same instance.
        if (isLegalXmlCharacters(input)) {
            return input;
        }

        StringBuilder builder = new StringBuilder();
        String replaceThis;
        final int length = input.length();
        int currentPos = 0;
        int repairBegins = 0;
        int repairEnds = 0;

        // Find and repair any reserved XML characters outside the CDATA blocks
        while (currentPos < length) {
            // Look for next CDATA block, if there is one continue to repair the range to the beginning of that block
            repairBegins = input.indexOf(CDATA_BEGIN, currentPos);
            repairBegins = repairBegins == -1 ? length : repairBegins;

            replaceThis = input.substring(currentPos, repairBegins);
            builder.append(removeInvalidCharacterReferences(replaceThis));
            // Continue to move the current position to after the CDATA block
            currentPos = repairBegins;
            repairEnds = input.indexOf(CDATA_END, repairBegins);
            // Without a CDATA end, everything from the CDATA start to the end of the input is
            // copied unchanged.
            repairEnds = repairEnds == -1 ? length : repairEnds + CDATA_END.length();
            builder.append(input.substring(repairBegins, repairEnds));
            currentPos = repairEnds;
        }

        String result = builder.toString();
        // This runs over the whole result, so illegal code points are dropped from CDATA contents
        // too. A reference naming an illegal code point, such as "&#1;", was already escaped above
        // rather than removed.
        result = removeIllegalCodePoints(result);

        return result;
    }

    private static String removeInvalidCharacterReferences(String input) {
        StringBuilder builder = new StringBuilder();
        final int len = input.length();

        int beginRef = -1;
        int endRef = -1;
        char c;
        String charRef;
        int i = 0;
        while (i < len) {
            c = input.charAt(i);
            if (beginRef == -1 && c == '&') {
                beginRef = i;
            }
            else if (beginRef > -1 && c == ';') {
                endRef = i;
            }
            if (beginRef > -1 && endRef > -1) {
                charRef = input.substring(beginRef, endRef + 1);
                if (isLegalCharacterReference(charRef)) {
                    builder.append(charRef);
                }
                else {
                    builder.append(amp);
                    // Resetting i to the '&' and then falling through to i++ resumes the scan just
                    // after it. Only the bad '&' becomes "&amp;", and the text it swallowed is
                    // examined again, so "&a&lt;" becomes "&amp;a&lt;".
                    i = beginRef; // We need to reprocess the unprocessed characters.
                }
                beginRef = -1;
                endRef = -1;
            }
            else if (beginRef == -1) {
                builder.append(input.charAt(i));
            }
            // We reached the end of the string still looking for the end of the character reference.
            // Treat the lone ampersand as an invalid reference and reprocess what follows it.
            if (i == len - 1 && beginRef != -1) {
                // With no ';' left, endRef is set to beginRef and i is not advanced. The next pass
                // then tests the one-character reference "&", which always fails, so "a&b" becomes
                // "a&amp;b".
                endRef = beginRef;
                continue;
            }
            i++;
        }

        return builder.toString();
    }

    private static boolean isLegalCharacterReference(String text) {
        // Named references other than these five, such as "&nbsp;", fall through and are rejected.
        if (text.equals(quot) || text.equals(lt) || text.equals(gt) || text.equals(amp) || text.equals(apos)) {
            return true;
        }

        // Format is &#.{2,}; Minimal length is 4.
        if (text.length() <= 3) {
            return false;
        }

        int len = text.length();
        int codepoint = -1;
        try {
            if (text.charAt(0) == '&' && text.charAt(1) == '#' && text.charAt(len - 1) == ';') {
                if (text.charAt(2) == 'x') {
                    String hexValue = text.substring(3, len - 1);
                    // Integer.parseInt throws NumberFormatException on empty digits or overflow.
                    // codepoint then stays -1 and the reference is rejected. An uppercase 'X'
                    // takes the decimal branch and fails the same way.
                    codepoint = Integer.parseInt(hexValue, 16);
                }
                else {
                    String decimalValue = text.substring(2, len - 1);
                    codepoint = Integer.parseInt(decimalValue, 10);
                }
            }
        }
        catch (NumberFormatException e) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Error parsing '%s'", text), e);
            }
        }
        // Error parsing code point
        if (isLegalCodePoint(codepoint)) {
            return true;
        }
        return false;
    }

    /**
     * Illegal code points are dropped, not replaced.
     */
    private static String removeIllegalCodePoints(String input) {
        StringBuilder builder = new StringBuilder();

        int[] codePoints = toCodePointArray(input);
        for (int i = 0, length = codePoints.length; i < length; i++) {
            int cp = codePoints[i];
            if (isLegalCodePoint(cp)) {
                builder.append(Character.toChars(cp));
            }
        }

        return builder.toString();
    }

    private static boolean isLegalCodePoint(int cp) {
        return cp == 0x9 || cp == 0xA || cp == 0xD ||
                (cp >= 0x20 && cp <= 0xD7FF) ||
                (cp >= 0xE000 && cp <= 0xFFFD) ||
                (cp >= 0x10000 && cp <= 0x10FFFF);
    }

    /**
     * Utility method to convert a <code>String</code> into an array of
     * <code>int</code>s that contain the Unicode code point values of the
     * characters of the <code>String</code>.  It is useful to convert these
     * characters to <code>int</code>s to use in the methods of {@link Character}.
     *
     * @param text the <code>String</code> to convert.
     * @return an <code>int[]</code> containing the Unicode code point values
     * of the characters in the <code>String</code>.
     */
    private static int[] toCodePointArray(String text) {
        if (text == null) {
            throw new IllegalArgumentException("Cannot convert null string to array");
        }

        int sLen = text.length();
        int cpCount = text.codePointCount(0, sLen);

        int[] result = new int[cpCount];

        int offset = 0;
        for (int i = 0; i < cpCount; i++) {
            // An unpaired surrogate comes back as its own char value. It lies outside every range
            // of isLegalCodePoint, so removeIllegalCodePoints drops it.
            int cp = text.codePointAt(offset);
            result[i] = cp;
            offset += Character.charCount(cp);
        }

        return result;
    }

    /**
     * Analyze the String for illegal XML character data. Illegal XML data is any characters not included by the XML spec
     * [2] Char     ::= #x9 | #xA | #xD |[#x20-#xD7FF] | [#xE000-#xFFFD] | [#x10000-#x10FFFF] and CDATA blocks.
     * Reserved characters need to be encoded, but are not otherwise included in the definition of Char.
     * @param text The String to analize
     * @return true if the whole string is legal XML data including optional CDATA blocks
     */
    static boolean isLegalXmlCharacters(String text) {
        int start = 0;
        final int end = text.length() - 1;

        int cdStart;
        int cdEnd;
        while ((cdStart = text.indexOf(CDATA_BEGIN, start)) != -1) {
            cdEnd = text.indexOf(CDATA_END, cdStart + CDATA_BEGIN.length());
            if (cdEnd == -1) {
                // An unterminated CDATA block makes the whole text illegal. replaceIllegalXmlChars
                // then copies that block verbatim to the end of the input.
                return false;
            }
            // This checks the text between the previous CDATA end and this CDATA start. When the
            // two touch, last is below first and the empty range passes.
            if (!isValidNonCData(text, start, cdStart - 1)) {
                return false;
            }
            if (!isValidCData(text, cdStart + CDATA_BEGIN.length(), cdEnd - 1)) {
                return false;
            }
            start = cdEnd + CDATA_END.length();
        }

        return isValidNonCData(text, start, end);
    }

    private static boolean isValidCData(String text, int first, int last) {
        int point;
        // This steps by code point so a surrogate pair is tested as one character. CDATA content
        // gets no reference checks.
        for (int i = first; i <= last; i += Character.charCount(point)) {
            point = text.codePointAt(i);
            if (!isLegalCodePoint(point)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isValidNonCData(String text, int first, int last) {
        int refStart = -1;
        int point;
        for (int i = first; i <= last; i += Character.charCount(point)) {
            point = text.codePointAt(i);
            if (!isLegalCodePoint(point)) {
                return false;
            }
            // Logic to verify entity reference syntax
            if (point == '&') {
                if (refStart != -1) {
                    // Found a '&' before a ';' close a previous reference
                    return false;
                }
                refStart = i;
            }
            else if (point == ';') {
                // A bare ';' fails this check even though removeInvalidCharacterReferences keeps
                // it. False here only sends the text through the repair path.
                if (refStart == -1) {
                    // Found a ';' before a '&'
                    return false;
                }
                if (!isLegalCharacterOrEntityReferenceRange(text, refStart, i)) {
                    return false;
                }
                refStart = -1;
            }
        }

        if (refStart != -1) {
            // Found a '&' before the end of the string
            return false;
        }

        return true;
    }

    private static boolean isLegalCharacterOrEntityReferenceRange(String text, int first, int last) {
        int len = last - first + 1;
        // Minimum size is "&#.+;" for codepoint or "&...;" for well known entities
        if (len <= 3) {
            return false;
        }

        // Check for '&quot;', '&lt;', '&gt;', '&amp;', '&apos;'
        for (String ref : refs) {
            // The range ends at the first ';' after the '&', so a prefix match here can only be
            // the whole range.
            if (text.regionMatches(first, ref, 0, ref.length())) {
                return true;
            }
        }

        // Now check for &#.+;
        if (text.charAt(first) == '&' && text.charAt(first + 1) == '#' && text.charAt(last) == ';') {
            int codepoint = -1;
            if (text.charAt(first + 2) == 'x') {
                // "&#x;" has no digits, so the loop never runs and 0 comes back, which
                // isLegalCodePoint rejects.
                codepoint = parseHexCodePoint(text, first + 3, last - 1);
            }
            else {
                codepoint = parseDecimalCodePoint(text, first + 2, last - 1);
            }
            return isLegalCodePoint(codepoint);
        }

        return false;
    }

    private static int parseDecimalCodePoint(String text, int first, int last) {
        int value = 0;
        for (int i = first; i <= last; i++) {
            int digit = decodeDecimalDigit(text.charAt(i));
            if (digit == -1) {
                return -1;
            }
            value = (10 * value) + digit;
            // Illegal character range
            if (value > 0x10FFFF) {
                return -1;
            }
        }
        return value;
    }

    private static int parseHexCodePoint(String text, int first, int last) {
        int value = 0;
        for (int i = first; i <= last; i++) {
            int digit = decodeHexDigit(text.charAt(i));
            if (digit == -1) {
                return -1;
            }
            value = (16 * value) + digit;
            // Illegal character range
            if (value > 0x10FFFF) {
                return -1;
            }
        }
        return value;
    }

    private static int decodeDecimalDigit(char c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        return -1;
    }

    private static int decodeHexDigit(char c) {
        if (c >= hex.length) {
            return -1;
        }
        return hex[c];
    }

    /**
     * Convert the type to an XML representation and then write it to the
     * output stream
     * 
     * @param persistent
     * @param output
     */
    public void write(T persistent, OutputStream output) {
        try {
            DocumentBuilder builder = DocumentBuilderHelper.getDocumentBuilder();
            Document document = builder.newDocument();
            document.appendChild(toXML(persistent, document));

            TransformerFactory tFactory = transformerFactory.get();
            Transformer transformer = tFactory.newTransformer();

            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            DOMSource source = new DOMSource(document);
            StreamResult result = new StreamResult(output);
            transformer.transform(source, result);
        }
        catch (ParserConfigurationException e) {
            throw new RuntimeException("Error writing XML for persistent " + persistent, e);
        }
        catch (TransformerConfigurationException e) {
            throw new RuntimeException("Error writing XML for persistent " + persistent, e);
        }
        catch (TransformerException e) {
            throw new RuntimeException("Error writing XML for persistent " + persistent, e);
        }
    }


    /**
     * Restore an object from an XML document
     * @param document
     * @return the restored object
     */
    public final T restore(Document document) {
        return toObject(document);
    }

    /**
     * Restore an object from an input stream
     * @param input
     * @return the restored object
     */
    public final T restore(InputStream input) {
        try {
            DocumentBuilder builder = DocumentBuilderHelper.getDocumentBuilder();
            Document document = builder.parse(input);
    
            T result = restore(document);
            // restore(InputStream) never returns null; a helper that yields null is reported as an
            // error. The input stream is not closed here.
            if (result == null) {
                throw new RuntimeException(getClass().getName() +
                        " returned a null object when converting from XML.");
            }
            return result;
        }
        catch (ParserConfigurationException e) {
            throw new RuntimeException("Error reading from stored XML", e);
        }
        catch (IOException e) {
            throw new RuntimeException("Error reading from stored XML", e);
        }
        catch (SAXException e) {
            throw new RuntimeException("Error reading from stored XML", e);
        }
    }

    /** 
     * Convenience method, retrieves an attribute and returns null if not set (as opposed to the filthy empty string instead)
     * @return  null if the attribute is not set
     */
    protected String getNullableStringAttribute(Element element, String name) {
        // DOM getAttribute returns the empty string for a missing attribute, so absent and empty
        // both map to null.
        String resultString = element.getAttribute(name);
        if (resultString != null && resultString.isEmpty()) {
            resultString = null;
        }
        return resultString;
    }

    protected UUID getUUIDAttribute(Element element, String name) {
        String resultString = element.getAttribute(name);
        UUID result = null;
        if (resultString != null && !resultString.isEmpty()) {
            // Non-empty text that is not a UUID makes UUID.fromString throw
            // IllegalArgumentException.
            result = UUID.fromString(resultString);
        }
        return result;
    }

    protected Boolean getBooleanAttribute(Element element, String name) {
        String resultString = element.getAttribute(name);
        Boolean result = null;
        if (resultString != null && !resultString.isEmpty()) {
            // Any value other than "true", ignoring case, yields FALSE rather than null.
            result = Boolean.valueOf(resultString);
        }
        return result;
    }

    protected Long getLongAttribute(Element element, String name) {
        String resultString = element.getAttribute(name);
        Long result = null;
        if (resultString != null && !resultString.isEmpty()) {
            // Non-numeric or out-of-range text throws NumberFormatException.
            result = Long.valueOf(resultString);
        }
        return result;
    }

    protected Integer getIntegerAttribute(Element element, String name) throws NumberFormatException {
        String resultString = element.getAttribute(name);
        Integer result = null;
        if (resultString != null && !resultString.isEmpty()) {
            result = Integer.valueOf(resultString);
        }
        return result;
    }
}
