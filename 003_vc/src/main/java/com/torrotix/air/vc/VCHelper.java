package com.torrotix.air.vc;

import java.io.OutputStream;

import org.w3c.dom.Document;

/**
 * Writes a persistent's data for a record and restores it from the parsed record.
 */
public interface VCHelper<T> {

    void write(T persistent, OutputStream output);

    T restore(Document document);
}
