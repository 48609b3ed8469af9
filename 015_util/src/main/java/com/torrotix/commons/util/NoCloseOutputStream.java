/*
 * Wraps an output stream so that close only marks this wrapper closed and never reaches the
 * delegate. After close, flush and every write throw IOException "Closed" before the delegate is
 * touched, while the delegate itself stays open.
 */
package com.torrotix.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.io.IOException;
import java.io.OutputStream;

@BridgeMethodsAdded
final class NoCloseOutputStream extends OutputStream {

    private final OutputStream delegate;
    /**
     * Volatile so that a close on one thread is seen by writers on other threads; once false it is
     * never set back to true.
     */
    private volatile boolean open = true;

    NoCloseOutputStream(final OutputStream delegate) {
        this.delegate = Check.nonNull(delegate, "delegate");
    }

    @Override
    public void close() throws IOException {
        // The delegate is neither flushed nor closed, so any data it buffers stays there until its
        // owner flushes it.
        this.open = false;
    }

    @Override
    public void flush() throws IOException {
        checkIsOpen();
        delegate.flush();
    }

    @Override
    public void write(final byte[] buffer, final int offset, final int length) throws IOException {
        checkIsOpen();
        delegate.write(buffer, offset, length);
    }

    @Override
    public void write(final byte[] buffer) throws IOException {
        checkIsOpen();
        delegate.write(buffer);
    }

    @Override
    public void write(final int byteValue) throws IOException {
        checkIsOpen();
        delegate.write(byteValue);
    }

    private void checkIsOpen() throws IOException {
        if(!open) {
            throw new IOException("Closed");
        }
    }
}
