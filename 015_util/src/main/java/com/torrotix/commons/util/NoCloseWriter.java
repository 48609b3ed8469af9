/*
 * Wraps a Writer so that close only marks this wrapper closed and leaves the delegate open. After
 * close, flush, every write and every append throw IOException "Closed" before the delegate is
 * touched; the volatile flag is never reset, so a second close does nothing.
 */
package com.torrotix.commons.util;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import java.io.IOException;
import java.io.Writer;

@BridgeMethodsAdded
final class NoCloseWriter extends Writer {

    private final Writer delegate;
    private volatile boolean open = true;

    NoCloseWriter(final Writer delegate) {
        this.delegate = Check.nonNull(delegate, "delegate");
    }

    @Override
    public Writer append(final char charValue) throws IOException {
        checkIsOpen();
        // This wrapper, not the delegate, is returned, so chained calls keep the open check.
        delegate.append(charValue);
        return this;
    }

    @Override
    public Writer append(final CharSequence charSequence, final int start, final int end) throws IOException {
        checkIsOpen();
        delegate.append(charSequence, start, end);
        return this;
    }

    @Override
    public Writer append(final CharSequence charSequence) throws IOException {
        checkIsOpen();
        delegate.append(charSequence);
        return this;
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

    /**
     * Each Writer entry point is overridden, so every call reaches the matching delegate method
     * once rather than going through Writer's default routing.
     */
    @Override
    public void write(final char[] buffer, final int offset, final int length) throws IOException {
        checkIsOpen();
        delegate.write(buffer, offset, length);
    }

    @Override
    public void write(final char[] buffer) throws IOException {
        checkIsOpen();
        delegate.write(buffer);
    }

    @Override
    public void write(final int charValue) throws IOException {
        checkIsOpen();
        delegate.write(charValue);
    }

    @Override
    public void write(String str, int off, int len)
            throws IOException {
        // The open check and the delegate call are separate steps, so a close from another thread
        // between them does not stop a write already past the check.
        checkIsOpen();
        delegate.write(str, off, len);
    }

    @Override
    public void write(String str)
            throws IOException {
        checkIsOpen();
        delegate.write(str);
    }

    private void checkIsOpen() throws IOException {
        if(!open) {
            throw new IOException("Closed");
        }
    }
}
