package com.torrotix.commons.xml.marshall;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Converts objects of one type to and from XML documents.
 */
public abstract class BaseXMLHelper<T> {

    /**
     * @return the element for the object, created in the given document and not yet appended
     */
    public abstract Element toXML(T object, Document document);

    /**
     * @return the object the document's root element describes
     */
    public abstract T toObject(Document document);
}
