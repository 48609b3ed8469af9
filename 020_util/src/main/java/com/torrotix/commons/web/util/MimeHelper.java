/*
 * Maps file extensions to MIME types, using a table read once from mime.xml when the class is
 * loaded. The single shared instance answers lookups by extension or by whole file name.
 */
package com.torrotix.commons.web.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public class MimeHelper {
    public static String UNKNOWN_BINARY_MIME_TYPE = "application/octet-stream";
    
    private static MimeHelper instance;
    
    static {
        // A missing or unreadable mime.xml fails class loading, so MimeHelper is then unusable
        // rather than left with an empty table.
        try {
            instance = new MimeHelper();
        }
        catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }
    
    public static MimeHelper getInstance() {
        return instance;
    }
    
    private SortedMap<String, String> extension2mime;
    
    /**
     * Reads mime.xml from this class's package on the classpath. It takes every child element's
     * extension and mime texts, trimmed. Where an extension repeats, the later entry replaces the
     * earlier one.
     */
    private MimeHelper()
    throws JDOMException, IOException {
        extension2mime = new TreeMap<String, String>();
        
        InputStream mimeFileInputStream =
            this.getClass().getResourceAsStream("mime.xml");
        Document document = new SAXBuilder().build(mimeFileInputStream);
        Element rootElement = document.getRootElement();
        
        @SuppressWarnings("unchecked")
        List<Element> entryElements = rootElement.getChildren();
        
        for (Element entryElement : entryElements) {
            String extension = entryElement.getChildTextTrim("extension");
            String mime = entryElement.getChildTextTrim("mime");
            
            extension2mime.put(extension, mime);
        }
    }
    
    /**
     * Keeps the text from the last dot on and makes sure it starts with a dot. For example,
     * "a.tar.gz" looks up ".gz" and "pdf" looks up ".pdf". The lookup is case-sensitive. A null
     * input or an unknown extension gives octet-stream.
     */
    public String getMimeType(String extensionOrName) {
        String result = null;
        
        if (extensionOrName != null) {
            String extension = extensionOrName;
            int lastDotIndex = extensionOrName.lastIndexOf('.');
            if (lastDotIndex >= 0) {
                extension = extensionOrName.substring(lastDotIndex); 
            }
            
            if (!extension.startsWith(".")) {
                extension = "." + extension;
            }
            
            result = extension2mime.get(extension);
        }
        
        // fallback to unknown
        if (result == null) {
            result = UNKNOWN_BINARY_MIME_TYPE;
        }
        
        return result;
    }
}
