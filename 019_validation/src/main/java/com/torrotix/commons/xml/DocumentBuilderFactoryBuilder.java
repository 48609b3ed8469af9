/*
 * Hands out a builder whose newDocumentBuilderFactory returns a new DocumentBuilderFactory from
 * the platform's default lookup on each call, with no settings changed.
 */
package com.torrotix.commons.xml;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Creates the DocumentBuilderFactory used to parse configuration documents.
 */
public class DocumentBuilderFactoryBuilder {

    public static DocumentBuilderFactoryBuilder newBuilder() {
        return new DocumentBuilderFactoryBuilder();
    }

    public DocumentBuilderFactory newDocumentBuilderFactory() {
        return DocumentBuilderFactory.newInstance();
    }
}
