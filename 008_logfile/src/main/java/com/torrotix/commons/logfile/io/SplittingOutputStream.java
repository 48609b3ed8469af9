/*
 * Copies one byte stream to two targets: each write, flush and close goes to stream a first and
 * then to stream b, so both receive the same bytes in the same order.
 */
package com.torrotix.commons.logfile.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes every byte to both of two output streams.
 */
public class SplittingOutputStream extends OutputStream {
    
    private OutputStream outa;
    
    private OutputStream outb;

    public SplittingOutputStream(OutputStream a, OutputStream b) {
        if (a == null) {
            throw new IllegalArgumentException("The parameter a must be "
                    + "non-null.");
        }
        if (b == null) {
            throw new IllegalArgumentException("The parameter b must be "
                    + "non-null.");
        }
        
        outa = a;
        outb = b;
    }

    /**
     * Array writes arrive here one byte at a time through the inherited OutputStream methods.
     */
    public void write(int b) throws IOException {
        outa.write(b);
        outb.write(b);
    }

    /**
     * Both wrapped streams are closed as well, so neither can be reused afterwards.
     */
    public void close() throws IOException {
        outa.close();
        outb.close();
    }

    public void flush() throws IOException {
        outa.flush();
        outb.flush();
    }
}
