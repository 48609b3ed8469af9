package com.torrotix.commons.io;

import java.io.OutputStream;

/**
 * The writer side of a {@link StreamBuffer}: registered as a feeder while open, it writes into the
 * buffer; once closed it is removed, and readers see the end when no feeder is left.
 */
public class BufferOutputStream extends OutputStream {

    private final StreamBuffer buffer;


    public BufferOutputStream(StreamBuffer buffer) {
        this.buffer = buffer;
        buffer.addFeeder(this);
    }


    public void write(int b) {
        buffer.write(b);
    }


    public void write(byte[] data, int offset, int len) {
        buffer.write(data, offset, len);
    }


    public void close() {
        buffer.removeFeeder(this);
    }
}
