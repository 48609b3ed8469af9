package com.torrotix.commons.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stream, reader and file helpers.
 */
public final class IO {

    private static final int BUFFER_SIZE = 8192;

    /** An output stream that discards what is written to it. */
    public static final OutputStream NULL = new OutputStream() {
        @Override
        public void write(int b) {
        }

        @Override
        public void write(byte[] b, int off, int len) {
        }
    };

    private IO() {
    }

    public static Charset utf8() {
        return Charset.forName("UTF-8");
    }

    /**
     * Closes the closeable, if any, and ignores a failure to close.
     */
    public static void closeNoThrow(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            }
            catch (IOException e) {
                // ignored
            }
        }
    }

    /**
     * Copies the input to its end into the output; neither is closed.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        out.flush();
    }

    /**
     * Copies the input, read as text in srcEncoding, into the output as text in dstEncoding.
     */
    public static void copy(InputStream in, String srcEncoding, OutputStream out, String dstEncoding)
    throws IOException {
        Reader reader = new InputStreamReader(in, srcEncoding);
        Writer writer = new OutputStreamWriter(out, dstEncoding);
        char[] buffer = new char[BUFFER_SIZE];
        int n;
        while ((n = reader.read(buffer)) != -1) {
            writer.write(buffer, 0, n);
        }
        writer.flush();
    }

    /**
     * A reader of the stream in the charset; a null charset is the platform's default.
     */
    public static Reader reader(InputStream in, Charset charset) {
        return charset == null ? new InputStreamReader(in) : new InputStreamReader(in, charset);
    }

    /**
     * Reads the reader to its end.
     */
    public static String readText(Reader reader) throws IOException {
        StringBuilder text = new StringBuilder();
        char[] buffer = new char[BUFFER_SIZE];
        int n;
        while ((n = reader.read(buffer)) != -1) {
            text.append(buffer, 0, n);
        }
        return text.toString();
    }

    /**
     * The files of a directory; empty, never null, where it cannot be listed.
     */
    public static List<File> listFiles(File directory) {
        File[] files = directory.listFiles();
        return files == null ? Collections.<File>emptyList() : Arrays.asList(files);
    }
}
