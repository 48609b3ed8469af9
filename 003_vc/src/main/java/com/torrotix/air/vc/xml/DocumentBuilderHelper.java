package com.torrotix.air.vc.xml;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Document builders for the XML of records.
 */
public class DocumentBuilderHelper {
    /**
     * @return a new builder, for use on the calling thread
     */
    public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder();
    }
}
