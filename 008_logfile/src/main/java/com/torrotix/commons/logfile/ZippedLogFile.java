package com.torrotix.commons.logfile;

import com.torrotix.commons.logfile.io.LineBufferedOutputStream;
import com.torrotix.commons.logfile.io.ZipLogBufferedOutputStream;
import com.torrotix.commons.logfile.io.ZipLogInputStream;
import com.torrotix.commons.util.StringUtil;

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
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Log kept in a zip archive. Stdout lines are read from entries named "stdout/log_entry.N", N
 * counting up from 0.
 */
public class ZippedLogFile 
extends AbstractLogFile {

    private static final Logger log = Logger.getLogger(ZippedLogFile.class);

    private static final String STANDARD_OUTPUT_DIRECTORY = "stdout";
    private static final String LOG_ENTRY_FILE = "log_entry";

    public static final int STDOUT = 1;

    /**
     * getLines and getLineCount both assume every entry except the last holds exactly this many
     * lines.
     */
    private static final long LINES_PER_CHUNK = 100;

    private ZipFile zipLogFile;
    private ZipOutputStream zipOutputStream;
    private OutputStream stdOutputStream;

    // Cached after it is first calculated for a finished, readable log.
    private long lineCount = -1;

    /**
     * Accepts the log directory and the relative path to the log zip file.
     */
    protected ZippedLogFile(File logDir, File file)
    throws ZipException, IOException {
        setLogDir(logDir);
        setFile(file);
    }

    public long getLineCount()
    throws IOException {
        // Only a finished, readable log is counted. Otherwise this returns the cached value, which
        // stays -1 until then.
        if (isFinished()) {
            if (isReadable()) {
                if (lineCount == -1) {
                    lineCount = getLineCount(STANDARD_OUTPUT_DIRECTORY + '/' + LOG_ENTRY_FILE);
                }
            }
        }
        return lineCount;
    }

    public String getLines(long min, long max)
    throws IOException {

        if (isFinished() && isReadable()) {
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

            // Locate the chunk and offset of the requested line range.
            // This assumes all lines are in the log entry file.
            long startChunk = min / LINES_PER_CHUNK;
            long startOffset = min % LINES_PER_CHUNK;
            long endChunk = max / LINES_PER_CHUNK;
            long endLength = max % LINES_PER_CHUNK;
            long currentChunk = startChunk;
            long currentLine = 0;

            StringBuffer s = new StringBuffer("");
            ZipEntry entry = getZipLogFile().getEntry(new StringBuffer().append(STANDARD_OUTPUT_DIRECTORY).append('/').append(LOG_ENTRY_FILE).append('.').append(Long.toString(startChunk)).toString());
            // If the first entry is missing, e.g. min is past the end of the log, the result is
            // "".
            if (entry == null) {
                return s.toString();
            }
            InputStream ins = getZipLogFile().getInputStream(entry);
            try {
                // Seek to the offset into the first chunk
                while (currentLine < startOffset) {
                    readLine(ins);
                    currentLine += 1;
                }

                while (currentChunk < endChunk || currentLine <= endLength) {
                    // ins is set to null after each entry is finished. The next entry is opened
                    // here, at the top of the loop.
                    if (ins == null) {
                        entry = getZipLogFile().getEntry(new StringBuffer().append(STANDARD_OUTPUT_DIRECTORY).append('/').append(LOG_ENTRY_FILE).append('.').append(Long.toString(currentChunk)).toString());
                        // A missing later entry ends the read with whatever has been collected.
                        if (entry == null) {
                            break;
                        }
                        ins = getZipLogFile().getInputStream(entry);
                    }

                    // In the last entry, reading stops before endLength. When start and end share
                    // an entry, currentLine already equals startOffset here.
                    if (currentChunk == endChunk) {
                        // Collect to the end length
                        while (currentLine < endLength) {
                            String line = readLine(ins);
                            if (line == null) {
                                break;
                            }
                            s.append(line);
                            currentLine += 1;
                        }

                        ins.close();
                        ins = null;
                        break;
                    }

                    // Collect to the last line 
                    while (currentLine < LINES_PER_CHUNK) {
                        String line = readLine(ins);
                        // A short middle entry means the log ended. The finally block still closes
                        // the stream on this return.
                        if (line == null) {
                            return s.toString();
                        }
                        s.append(line);
                        currentLine += 1;
                    }

                    // The next chunk
                    currentChunk += 1;
                    currentLine = 0;

                    ins.close();
                    ins = null;
                }
            }
            finally {
                // Closes the stream when the loop is left early or by an exception.
                if (ins != null) {
                    ins.close();
                    ins = null;
                }
            }
            return s.toString();
        }
        else {
            // Running or unreadable logs return null.
            return null;
        }
    }

    public OutputStream getOutputStream()
    throws IOException {
        if (isWriteable()) {
            if (stdOutputStream == null) {
                // The zip stream is created once. A "stdout/" directory entry (trailing slash) is
                // written first.
                if (zipOutputStream == null) {
                    // Create the zip file and drop in the stdout directory entry.
                    zipOutputStream = new ZipOutputStream(new FileOutputStream(getFile()));
                    zipOutputStream.putNextEntry(new ZipEntry(STANDARD_OUTPUT_DIRECTORY + '/'));
                    zipOutputStream.closeEntry();
                }
                // Writes under the base name "stdout/log_entry", the same prefix the read methods
                // look up numbered entries by.
                stdOutputStream = 
                    new LineBufferedOutputStream(
                            new ZipLogBufferedOutputStream(
                                    zipOutputStream, 
                                    new StringBuffer().append(STANDARD_OUTPUT_DIRECTORY).append('/').append(LOG_ENTRY_FILE).toString()));
                // The flag marks the log as unfinished until close deletes it.
                if (!getRunningFlag().createNewFile()) {
                    if (log.isDebugEnabled()) {
                        log.debug(
                                new StringBuffer().append("The running flag '").append(getRunningFlag().getAbsolutePath()).append("' was already present.").toString());
                    }
                }
            }

            return stdOutputStream;
        }
        else {
            return null;
        }
    }

    public InputStream getInputStream()
    throws IOException {
        // Needs finished as well as readable, so an archive still being written is never opened
        // for reading.
        if (isReadable() && isFinished() && getZipLogFile() != null) {
            return new ZipLogInputStream(getZipLogFile(), new StringBuffer().append(STANDARD_OUTPUT_DIRECTORY).append('/').append(LOG_ENTRY_FILE).toString());
        }
        else {
            return null;
        }
    }

    public void close()
    throws ZipException, IOException {
        try {
            if (zipOutputStream != null) {
                // The stdout stream is closed first so anything it still holds is written before
                // the zip stream finishes the archive.
                if (stdOutputStream != null) {
                    try {
                        stdOutputStream.close();
                    }
                    catch (IOException e) {
                        log.warn(
                                new StringBuffer().append("Unable to close stdOutputStream: ").append(e.getMessage()).toString(), e);
                    }
                    finally {
                        // Go ahead and cleanup our mess
                        stdOutputStream = null;
                    }
                }
                // Closing the ZipOutputStream writes the zip central directory, which ZipFile
                // needs to open the archive later.
                zipOutputStream.close();
            }
        }
        catch (IOException e) {
            log.warn(
                    new StringBuffer().append("Unable to close zipOutputStream: ").append(e.getMessage()).toString(), e);
        }
        finally {
            // Clean up our mess.
            zipOutputStream = null;
            // Attempt to delete the running flag to indicate the process has completed.
            if (!getRunningFlag().delete()) {
                if (log.isDebugEnabled()) {
                    log.debug(new StringBuffer().append("Unable to delete runningFlag '").append(getRunningFlag().getAbsolutePath()).append("'.").toString());
                }
            }

            setWriteable(false);
            setFinished(true);
            setReadable(true);
        }
    }

    public List getPostProcessingLinesOfInterest()
    throws IOException {
        // Returns an empty list when no '.lines' file is present.
        List result = new ArrayList();

        // The '.lines' file name is derived from the log file name.
        String linesFilename = getFile().getPath();
        // The .lines name comes from replacing ".zip" and "application$zip" in the path, not from
        // appending ".lines" as PlainLogFile does.
        linesFilename = StringUtil.stringReplace(linesFilename, ".zip", ".lines");
        linesFilename = StringUtil.stringReplace(linesFilename, "application$zip", "application$octet-stream");
        File linesFile = new File(linesFilename);
        if (linesFile.isFile()) {
            if (linesFile.length() > 0L) {
                // The lines file is not empty. Attempt to read it.
                int i = 0;
                int size = 0;
                // Same format as PlainLogFile: an int count followed by that many ints.
                DataInputStream ins = new DataInputStream(new FileInputStream(linesFile));
                try {
                    size = ins.readInt();
                    for ( ; i < size; i++) {
                        result.add(new Integer(ins.readInt()));
                    }
                }
                catch (EOFException e) {
                    if (log.isEnabledFor(Level.WARN)) {
                        // A truncated file is only logged; the lines read so far are returned.
                        log.warn(
                            new StringBuffer()
                            .append("Corrupt .lines file '")
                            .append(linesFile.getPath())
                            .append("', ")
                            .append("expecting to read '")
                            .append(size)
                            .append("', integers only found '")
                            .append(i)
                            .append("' in file.")
                            .toString());
                    }
                }
                finally {
                    ins.close();
                }
            }
        }
        return result;
    }

    protected ZipFile getZipLogFile()
    throws IOException {
        // Open and reuse the same zip file once the log has been finished.
        if (zipLogFile == null && isFinished() && isReadable()) {
            zipLogFile = new ZipFile(getFile());
        }
        return zipLogFile;
    }

    /**
     * Counts the lines under entries prefix.0, prefix.1, and so on. For example, entries .0 to .3
     * with 37 lines in .3 give 400 - 100 + 37 = 337.
     */
    private long getLineCount(String prefix)
    throws IOException {
        // Set our default to a negative so we can later check if it has been
        // calculated.
        long lines = -1L;

        // We'll only calculate the line count after the log file has been finished.
        if (isFinished()) {
            if (isReadable()) {
                ZipEntry entry = null;
                ZipEntry lastEntry = null;

                // Count 100 lines per entry, then recount the last entry exactly.
                // NOTE: this assumes that all zip entries but the last contain exactly 100 lines.
                lines = 0L;
                // The loop stops at the first missing index, so entries after a gap are never
                // counted.
                for (int i = 0; true; ) {
                    entry = getZipLogFile().getEntry(new StringBuffer().append(prefix).append('.').append(Integer.toString(i)).toString());
                    if (entry != null) {
                        // get ready for the next entry
                        lastEntry = entry;
                        lines += LINES_PER_CHUNK;
                        i += 1;
                    }
                    else if (lastEntry != null) {
                        // Now remove 100 and calculate the lines in the last chunk.
                        lines -= LINES_PER_CHUNK;
                        InputStream ins = getZipLogFile().getInputStream(lastEntry);
                        try {
                            // Lines are counted as PlainLogFile counts them, so a last line
                            // without a trailing newline counts as well.
                            while (readLine(ins) != null) {
                                lines += 1L;
                            }
                        }
                        finally {
                            if (ins != null) {
                                ins.close();
                            }
                        }
                    }
                    // Stops after the last entry has been recounted, or right away when no entries
                    // exist.
                    if (entry == null) {
                        break;
                    }
                }
            }
        }

        return lines;
    }
}
