/*
 * Reads or writes an uncompressed log file resolved under a log directory. Whether the file
 * existed at construction decides its role: an existing file is read-only, a new one is write-only
 * until close. Writing uses one cached FileOutputStream plus a '.running' flag file; close shuts
 * the stream, deletes the flag and makes the object readable and finished. getLines rescans the
 * file on every call, while getLineCount caches its first count.
 */
package com.torrotix.commons.logfile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class PlainLogFile 
extends AbstractLogFile {

    private static final Logger log = Logger.getLogger(PlainLogFile.class);

    /**
     * -1 means not yet counted; getLineCount also returns -1 while the file is unreadable, and
     * once set the count is never refreshed.
     */
    private long lineCount = -1;
    private OutputStream outputStream;

    protected PlainLogFile(File logDir, File file)
    throws IOException {
        // The log directory must be set first, because setFile resolves the relative file against
        // it and then derives the readable, writeable and finished flags from what exists on disk.
        setLogDir(logDir);
        setFile(file);
    }

    public void close()
    throws IOException {
        // A failure to close is only logged, so the state change below still happens even when the
        // stream could not be flushed.
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        }
        catch (IOException e) {
            log.error(new StringBuffer().append("Unable to close output stream: ").append(e.getMessage()).toString(), e);
        }
        finally {
            // Cleanup our mess
            outputStream = null;

            // Update our status which also controls our read-ability
            setFinished(true);
            // After close the object reads rather than writes: getInputStream now opens the file
            // and getOutputStream returns null.
            setReadable(true);
            setWriteable(false);

            // Delete the running flag indicating we are done with the process.
            if (!getRunningFlag().delete()) {
                if (log.isDebugEnabled()) {
                    log.debug(new StringBuffer().append("Unable to remove running flag '").append(getRunningFlag().getAbsolutePath()).append("'.").toString());
                }
            }
        }
    }

    public long getLineCount()
    throws IOException {

        if (isReadable()) {
            // The file is scanned once with readLine, which counts a final line even without a
            // trailing newline; for example "a\nb" counts 2.
            if (lineCount == -1) {
                InputStream ins = this.getInputStream();
                try {
                    lineCount = 0L;
                    while (readLine(ins) != null) {
                        lineCount += 1L;
                    }
                }
                finally {
                    ins.close();
                }
            }
        }
        return lineCount;
    }

    public List getPostProcessingLinesOfInterest()
    throws IOException {
        // Returns an empty list when no '.lines' file is present.
        List result = new ArrayList();

        // Attached the '.lines' extension to the end of the
        // log file name.
        File linesFile = new File(new StringBuffer().append(getFile().getPath()).append(".lines").toString());
        // The lines file sits beside the log as "<log path>.lines" and holds a big-endian int
        // count followed by that many ints; an empty file yields an empty list.
        if (linesFile.isFile()) {
            if (linesFile.length() > 0L) {
                // The lines file is not empty. Attempt to read it.
                int i = 0;
                int size = 0;
                DataInputStream ins = new DataInputStream(new FileInputStream(linesFile));
                try {
                    size = ins.readInt();
                    for ( ; i < size; i++) {
                        result.add(new Integer(ins.readInt()));
                    }
                }
                catch (EOFException e) {
                    // A truncated file is only logged; the lines read so far are returned.
                    log.warn(
                            new StringBuffer().append("Corrupt .lines file '").append(linesFile.getPath()).append("', ")
                            .append("expecting to read '").append(size).append("', integers only found '").append(i)
                            .append("' in file.").toString());
                }
                finally {
                    ins.close();
                }
            }
        }
        return result;
    }

    public String getLines(long min, long max)
    throws IOException {
        if (!isReadable()) {
            return null;
        }

        // Check our parameters.
        if (min < 0L) {
            throw new IllegalArgumentException("The parameter min must be >= 0.");
        }
        if (max < 0L) {
            throw new IllegalArgumentException("The parameter max must be >= 0.");
        }
        if (min > max) {
            long temp = min;
            min = max;
            max = temp;
        }
        // Make sure we have something to retrieve
        if ((max - min) <= 0L) {
            return "";
        }

        StringBuffer s = new StringBuffer("");
        InputStream ins = getInputStream();
        try {
            // TODO: This could be very slow with huge streams, should we optomize this?
            for (long i = 0L ; i < max; i++) {

                String line = readLine(ins);
                if (line == null) {
                    break;
                }
                else if (i >= min) {
                    s.append(line);
                }
            }
        }
        finally {
            ins.close();
        }

        return s.toString();
    }

    public OutputStream getOutputStream()
    throws IOException {
        // Only a log whose file did not exist at construction is writeable, and only until close.
        if (isWriteable()) {
            if (outputStream == null) {
                // The stream is created once and cached; FileOutputStream creates the file, and
                // the running flag beside it marks the log as in progress.
                outputStream = new FileOutputStream(getFile());
                if (!getRunningFlag().createNewFile()) {
                    if (log.isDebugEnabled()) {
                        log.debug(
                                new StringBuffer().append("The running flag '").append(getRunningFlag().getAbsolutePath()).append("' was already present.").toString());
                    }
                }
            }
            return outputStream;
        }
        else {
            return null;
        }
    }

    public InputStream getInputStream()
    throws IOException {
        // Every call opens a new buffered stream at the start of the file, which the caller must
        // close.
        if (isReadable()) {
            return new BufferedInputStream(new FileInputStream(getFile()));
        }
        else {
            return null;
        }
    }

}
