package com.torrotix.commons.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads child elements and their text from a DOM tree. Only direct children are looked at, never
 * deeper descendants.
 */
public class DOMUtils {

    /**
     * Returns the direct child elements of parent with the given tag name, in document order.
     */
    public static List<Element> getChildElementList(Element parent, String tagName) {
        List<Element> result = new ArrayList<Element>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && tagName.equals(((Element) node).getTagName())) {
                result.add((Element) node);
            }
        }
        return result;
    }

    /**
     * Returns the element's text, trimmed.
     */
    public static String getChildText(Element element) {
        return element.getTextContent().trim();
    }

    /**
     * Returns the first direct child element with the given tag name, or null if there is none.
     */
    public static Element getFirstChild(Element parent, String tagName) {
        List<Element> children = getChildElementList(parent, tagName);
        return children.isEmpty() ? null : children.get(0);
    }

    /**
     * Returns the trimmed text of the first direct child element with the given tag name, or null
     * if there is none.
     */
    public static String getFirstChildText(Element parent, String tagName) {
        Element child = getFirstChild(parent, tagName);
        return child == null ? null : getChildText(child);
    }
}
