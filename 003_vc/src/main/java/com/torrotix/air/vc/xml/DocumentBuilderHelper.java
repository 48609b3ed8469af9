package com.torrotix.air.vc.xml;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Document builders for the XML of records.
 */
public class DocumentBuilderHelper {
    /**
     * Each thread gets its own factory, because JAXP does not require DocumentBuilderFactory to be
     * thread-safe.
     */
    private static final ThreadLocal<DocumentBuilderFactory> factory =
            new ThreadLocal<DocumentBuilderFactory>() {
                protected DocumentBuilderFactory initialValue() {
                    return DocumentBuilderFactory.newInstance();
                }
            };

    /**
     * @return a new builder, for use on the calling thread
     */
    public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
        return factory.get().newDocumentBuilder();
    }
}
