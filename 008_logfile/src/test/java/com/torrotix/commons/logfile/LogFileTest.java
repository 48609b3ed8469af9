/*
 * Exercises the log file layer through its factory and its stream helpers, inside a JUnit
 * temporary folder that is emptied after each test. The first test writes the same 251-line text
 * once as a plain log and once as a zipped one, and writes a small ".lines" side file by hand. It
 * then reopens each log for reading and expects both kinds to report the same counts, line ranges,
 * content and lines of interest. The second test drives the splitting, line-buffering and
 * zip-chunking output streams directly, on in-memory or temporary targets.
 */
package com.torrotix.commons.logfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torrotix.commons.logfile.io.LineBufferedOutputStream;
import com.torrotix.commons.logfile.io.SplittingOutputStream;
import com.torrotix.commons.logfile.io.ZipLogBufferedOutputStream;
import com.torrotix.commons.logfile.io.ZipLogInputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reads to end of stream one byte at a time, closes the stream and decodes the bytes as UTF-8,
     * so callers must not use the stream afterwards.
     */
    private static String read(InputStream ins) throws IOException {
        ByteArrayOutputStream outs = new ByteArrayOutputStream();
        for (int b = ins.read(); b != -1; b = ins.read()) {
            outs.write(b);
        }
        ins.close();
        return outs.toString("UTF-8");
    }

    @Test
    public void plainAndZippedLogsAreWrittenAndReadAlike() throws IOException {
        StringBuilder text = new StringBuilder();
        // 250 numbered lines plus "last" with no newline make 251 lines, which checks that an
        // unterminated final line still counts.
        for (int i = 0; i < 250; i++) {
            text.append("line").append(i).append('\n');
        }
        text.append("last");
        // ".lines" files: the plain log's name plus ".lines", the zipped one's ".zip" replaced
        String[][] names = {{"run.log", "run.log.lines"}, {"run.zip", "run.lines"}};
        for (String[] name : names) {
            File file = new File(folder.getRoot(), name[0]);
            ILogFile writer = LogFileFactory.getInstance(file);
            assertTrue(writer.isWriteable());
            writer.getOutputStream().write(text.toString().getBytes("UTF-8"));
            // A second instance opened on the same file while the writer is still open must not
            // report the log as finished.
            assertFalse(LogFileFactory.getInstance(file).isFinished());
            writer.close();
            // The side file holds big-endian ints: 2, matching the two entries that follow, then
            // line numbers 10 and 42, which the reader is expected to return as lines of interest.
            DataOutputStream lines = new DataOutputStream(new FileOutputStream(new File(folder.getRoot(), name[1])));
            lines.writeInt(2);
            lines.writeInt(10);
            lines.writeInt(42);
            lines.close();

            // The true argument opens for reading; a name ending in "log" is expected to yield
            // PlainLogFile, and the ".zip" name ZippedLogFile.
            ILogFile reader = LogFileFactory.getInstance(file, true);
            assertEquals(name[0].endsWith("log") ? PlainLogFile.class : ZippedLogFile.class, reader.getClass());
            assertTrue(reader.isFinished() && reader.isReadable() && !reader.isWriteable());
            assertNull(reader.getOutputStream());
            assertEquals(name[0], 251L, reader.getLineCount());
            // Line indexes start at zero and the upper bound is exclusive, so 99 to 102 gives
            // line99 through line101, even with the bounds passed in reverse order.
            assertEquals("line99\nline100\nline101\n", reader.getLines(102, 99));
            // An end past the last index is clipped, leaving only index 250, the unterminated
            // "last".
            assertEquals("last", reader.getLines(250, 260));
            assertEquals("", reader.getLines(5, 5));
            assertEquals(text.toString(), read(reader.getInputStream()));
            assertEquals(Arrays.asList(10, 42), reader.getPostProcessingLinesOfInterest());
        }
        // Opening a missing file for reading must throw IOException rather than return an
        // instance.
        try {
            LogFileFactory.getInstance(new File(folder.getRoot(), "missing.log"), true);
            fail("missing log found");
        }
        catch (IOException expected) {
        }
    }

    @Test
    public void streamHelpersSplitStageAndChunkIntoZipEntries() throws IOException {
        ByteArrayOutputStream a = new ByteArrayOutputStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        OutputStream split = new SplittingOutputStream(a, b);
        split.write("ab".getBytes("UTF-8"));
        assertEquals("ab", a.toString("UTF-8"));
        assertEquals("ab", b.toString("UTF-8"));

        ByteArrayOutputStream staged = new ByteArrayOutputStream();
        // The buffer holds back output until it has 2 complete lines.
        LineBufferedOutputStream lines = new LineBufferedOutputStream(staged, (short) 2);
        lines.write("1\n2".getBytes("UTF-8"));
        // "1\n2" holds only one complete line, so nothing has reached the target yet.
        assertEquals(0, staged.size());
        lines.write("\n3".getBytes("UTF-8"));
        // The second newline completes two lines, so both are passed on while the partial "3"
        // stays buffered.
        assertEquals("1\n2\n", staged.toString("UTF-8"));
        lines.close();
        // Closing flushes the buffered partial line.
        assertEquals("1\n2\n3", staged.toString("UTF-8"));

        File file = folder.newFile("chunks.zip");
        // The name prefix "out/part" is the one ZipLogInputStream is later given to read the
        // chunks back.
        ZipLogBufferedOutputStream chunks =
            new ZipLogBufferedOutputStream(new ZipOutputStream(new FileOutputStream(file)), "out/part");
        try {
            // A single-byte write is expected to be refused with IOException, so only array writes
            // are accepted.
            chunks.write('x');
            fail("single byte written");
        }
        catch (IOException expected) {
        }
        chunks.write("first\n".getBytes("UTF-8"));
        // An empty array must be accepted without disturbing the chunks written before and after
        // it.
        chunks.write(new byte[0]);
        chunks.write("second".getBytes("UTF-8"));
        chunks.close();
        ZipFile zip = new ZipFile(file);
        // Reading through the same prefix is expected to join the chunks back in write order.
        assertEquals("first\nsecond", read(new ZipLogInputStream(zip, "out/part")));
        zip.close();
    }
}
